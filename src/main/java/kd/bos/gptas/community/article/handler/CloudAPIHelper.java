/*
 * Builds signed requests for the remote knowledge API. getRequestBuilder and getGetRequestHeader
 * both set a timestamp and nonce as headers, name those two in X-Api-SignHeaders, and sign with
 * getSignStr. The client id and signing key are read from app parameters. The signature covers the
 * method, path, sorted query and listed headers, so the query passed in must be exactly the one
 * sent.
 */
package kd.bos.gptas.community.article.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.http.client.methods.RequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudAPIHelper {

	private static final Logger LOG = LoggerFactory.getLogger(CloudAPIHelper.class);
	
	/**
	 * Returns an HttpClient RequestBuilder. Any method other than get becomes POST.
	 */
	public RequestBuilder  getRequestBuilder(String method, String root, String url, String queryString) {
		RequestBuilder requestBuilder;
		if ("get".equalsIgnoreCase(method)) {
            requestBuilder = RequestBuilder.get(root + url + "?" + queryString);
        } else {
            requestBuilder = RequestBuilder.post(root + url + "?" + queryString);
        }

        String header = "X-Api-TimeStamp,X-Api-Nonce";

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Api-TimeStamp", String.valueOf(new Date().getTime()));
        // The nonce lies between 1 and 100.
        headerMap.put("X-Api-Nonce", String.valueOf(new SecureRandom().nextInt(100) + 1));

        headerMap.forEach((k, v) -> requestBuilder.setHeader(k, v));
        requestBuilder.setHeader("X-Api-ClientID", getAppParam("clientid"));
        requestBuilder.setHeader("X-Api-Auth-Version", "2.0");
        requestBuilder.setHeader("X-Api-SignHeaders", header);
        
        String sigStr = null;
		try {
			// Checked signing errors are rethrown unchecked.
			sigStr = getSignStr(method, url, queryString, header, headerMap, getAppParam("signkey"));
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException(e);
		}
        requestBuilder.setHeader("X-Api-Signature", sigStr);
        
        return requestBuilder;
	}
	
	/**
	 * Query fields are repeated as headers.
	 */
	public Map<String, String> getGetRequestHeader(String seriesCode
			, int page, String domain, String url, String queryString) {
		
		Map<String, String> header = new HashMap<>();
		header.put("category_code", "developer01");
		header.put("series_code", seriesCode);
		header.put("page", String.valueOf(page));
		header.put("pageSize", "50");
		header.put("domain", domain);
		
		Map<String, String> signMap = new HashMap<>();
		signMap.put("X-Api-TimeStamp", String.valueOf(new Date().getTime()));
		signMap.put("X-Api-Nonce", String.valueOf(new SecureRandom().nextInt(100) + 1));
		
		// Only the timestamp and nonce go into signMap, matching headerKeys; the other headers are
		// sent but not signed.
		header.putAll(signMap);
		header.put("X-Api-ClientID", getAppParam("clientid"));
		header.put("X-Api-Auth-Version", "2.0");
		
		String headerKeys = "X-Api-TimeStamp,X-Api-Nonce";
		header.put("X-Api-SignHeaders", headerKeys);
		try {
			String sigStr = getSignStr("get", url, queryString, headerKeys, signMap, getAppParam("signkey"));
			// A blank signature leaves the header out.
			if (StringUtils.isNotBlank(sigStr)) {
				header.put("X-Api-Signature", sigStr);
			}
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException(e);
		}
		return header;
	}
	
    public String getSignStr(String method, String url, String queryString, String header,
                             Map<String, String> headerMap,String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // The pairs are sorted as raw strings and then URL-encoded key by key. For example,
        // "page=2&domain=x" is signed as "domain=x&page=2", and a pair with no value becomes
        // "key=".
        String[] queryPairs = queryString.split("&");
        Arrays.sort(queryPairs);

        StringBuilder newQueryString = new StringBuilder();
        for (String pair : queryPairs) {
            String[] keyValue = pair.split("=");
            if (keyValue.length != 0) {
                String key = URLEncoder.encode(keyValue[0], "UTF-8");
                String value = "";

                if (keyValue.length >= 2) {
                    value = URLEncoder.encode(keyValue[1], "UTF-8");
                }
                newQueryString.append(key).append("=").append(value).append("&");
            }
        }

        StringBuilder newHeader = new StringBuilder();

        // Header names are sorted and lowercased, and each one adds a line "name:value".
        String[] headerNames = header.split(",");
        Arrays.sort(headerNames);

        for (String headerName : headerNames) {
            newHeader.append(headerName.toLowerCase()).append(":").append(headerMap.get(headerName)).append("\n");
        }

        // The canonical text is the upper-case method, the encoded path, the query without its
        // trailing "&", and then the header lines.
        String canonical = method.toUpperCase() + "\n"
                + URLEncoder.encode(url, "UTF-8") + "\n"
                + newQueryString.substring(0, newQueryString.length() - 1) + "\n"
                + newHeader;

        Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
        byte[] secretBytes = secret.getBytes();
        hmacSHA256.init(new SecretKeySpec(secretBytes, 0, secretBytes.length, "HmacSHA256"));

        // Both the key and the canonical text are turned into bytes with the platform default
        // charset.
        byte[] results = hmacSHA256.doFinal(canonical.getBytes());

        // The result is the Base64 of the lowercase hex text, not of the raw digest. A 32-byte
        // HMAC gives 64 hex characters and 88 Base64 characters.
        return new String(Base64.getEncoder().encode(byteArrayToHexString(results).getBytes()));
    }
	
	private String byteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Single digits are padded, so byte 0x0a gives "0a".
			String digits = Integer.toHexString(b & 0xff);
			if (digits.length() == 1) {
				hex.append("0");
			}
			hex.append(digits);
		}
		return hex.toString();
	}
	
	/**
	 * Parameters are loaded from cache for the current org, with a fixed app id and view type.
	 */
	private static Map<String,Object> getAppParam()
	{
		AppParam appParam = new AppParam();
		appParam.setAppId("3V/T0S8J3=5O");
		appParam.setOrgId(RequestContext.get().getOrgId());
		appParam.setViewType("15");
		return  SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}
	
	private static String getAppParam(String key) {
		Map<String, Object> appParam = getAppParam();
		Object paramValue = appParam.get(key);
		// A missing or blank parameter gives "".
		if (StringUtils.isBlank(paramValue)) {
			return "";
		}
		if ("signkey".equals(key)) {
			// The stored signkey has its first seven characters dropped before Encrypters.decode.
			return Encrypters.decode(((String)paramValue).substring(7));
		}
		return (String)paramValue;
	}

}

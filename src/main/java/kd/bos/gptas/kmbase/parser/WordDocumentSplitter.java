/*
 * Splits Word documents into page ranges with Aspose.Words, after a static block registers the
 * Aspose license once, when the class loads. The license text comes from a classpath resource,
 * goes through Encrypters.decode and is then decrypted with AES-GCM. Any failure there throws
 * KDBizException during class initialisation, so the class cannot be used. doSplit saves each
 * range in the source's load format to its own in-memory stream.
 */
package kd.bos.gptas.kmbase.parser;

import com.aspose.words.Document;
import com.aspose.words.License;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

class WordDocumentSplitter extends DocumentSplitter {

    private static final Log logger = LogFactory.getLog(WordDocumentSplitter.class);

    public WordDocumentSplitter(String url, PushbackInputStream inputStream, int splitPages) {
        super(url, inputStream, splitPages);
    }

    @Override
    protected List<InputStream> doSplit(PushbackInputStream inputStream) throws Exception {

        Document sourceDoc = new Document(inputStream);
        int pageCount = sourceDoc.getPageCount();

        // A document within the limit is not re-encoded; the stream passed in comes back as the
        // single entry.
        if (pageCount <= this.getSplitPages()) {
            return Collections.singletonList(inputStream);
        }
        List<InputStream> list = new ArrayList<>(16);

        // Ranges start at 0 and step by the limit: with 23 pages and a limit of 10, extractPages
        // gets (0,10), (10,10) and (20,3).
        for (int i = 0; i < pageCount; i += this.getSplitPages()) {
            Document part = sourceDoc.extractPages(i, Math.min(pageCount - i, this.getSplitPages()));
            MyByteArrayOutputStream myByteArrayOutputStream = new MyByteArrayOutputStream();
            // Saving with the source's load format keeps each chunk in the same format as the
            // input.
            part.save(myByteArrayOutputStream, sourceDoc.getOriginalLoadFormat());
            list.add(myByteArrayOutputStream.newInputStream());
        }
        return list;
    }


    static {
        ByteArrayInputStream inputStream = null;
        try (InputStream resourceAsStream = WordDocumentSplitter.class.getResourceAsStream("/Aspose.Words.Product.Family.lic");
             InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String lic = stringBuilder.toString();
            // 解密
            String licStr = WordDocumentSplitter.decodeDefault(lic);
            // An empty result means decryption failed, since decrypt returns an empty string on
            // any error.
            if (!StringUtils.isNotEmpty(licStr)) {
                throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。",
                        "CvpWordUtils_001", "ai-cvp-common"));
            }
            inputStream = new ByteArrayInputStream(licStr.getBytes(StandardCharsets.UTF_8));
            License license = new License();
            license.setLicense(inputStream);
        } catch (Exception e) {
            logger.error("aspose 许可加载异常", e);
            throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。",
                    "CvpWordUtils_001", "ai-cvp-common"));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("aspose 许可加载异常", e);
                }
            }
        }
    }

    /**
     * Expects Base64 of a 12-byte GCM nonce followed by the ciphertext and a 16-byte tag, so
     * anything under 28 bytes is rejected. Every failure is logged and turned into an empty string
     * rather than thrown.
     */
    static String decrypt(String base64Content, String encryptPass) {

        try {
            byte[] content = Base64.getDecoder().decode(base64Content);
            if (content.length < 28) {
                throw new IllegalArgumentException();
            }
            int ivLength = 12;
            GCMParameterSpec params = new GCMParameterSpec(128, content, 0, ivLength);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(encryptPass), params);
            // Everything after the nonce is decrypted, and doFinal also checks the 128-bit tag, so
            // a wrong key or altered data raises an exception here.
            byte[] decryptData = cipher.doFinal(content, ivLength, content.length - ivLength);
            return new String(decryptData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("", e);
            return "";
        }
    }

    /**
     * Derives the key deterministically: SHA1PRNG, seeded only with the passphrase bytes in the
     * platform default charset, drives the 128-bit key generator, so on the standard JDK provider
     * the same passphrase gives the same key.
     */
    private static SecretKeySpec getSecretKey(String encryptPass) throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(encryptPass.getBytes());
        kg.init(128, secureRandom);
        SecretKey secretKey = kg.generateKey();
        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    /**
     * Both the license text and the passphrase go through Encrypters.decode before AES decryption,
     * and the result is empty if decryption fails.
     */
    static String decodeDefault(String text) {

        return decrypt(
                Encrypters.decode(text),
                Encrypters.decode("d@f*g:SGVsbG8===AOR3umRGun+8y3j2mPZejSvj4HD9Dv3J3zlBr5de/DdwbZty1qEqESRa2RwYXNzd29yZA==")
        );
    }

    @Override
    protected String getFileType() {
        return "docx";
    }
}

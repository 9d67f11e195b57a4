/*
 * Pulls knowledge articles from a remote product-knowledge API and stores them as knowledge
 * records of a configured entity. importArticle first reads the knowledge-base config into
 * paramMap through getAssistantInfo, then starts one pool task per domain. Each task pages through
 * downloadArticles for every product line, and each page passes through saveContentByList and
 * createKnlInstance to saveKnowledage, which submits and then audits records in batches. paramMap
 * is shared by all tasks and carries the entity number, the last sync time and the window end. The
 * window end is written back as the next start time only after every task has ended without a
 * failure.
 */
package kd.bos.gptas.community.article.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.gptas.community.article.pojo.Child;
import kd.bos.gptas.community.article.pojo.Classifies;
import kd.bos.gptas.community.article.pojo.Content;
import kd.bos.gptas.community.article.pojo.SearchResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleHandler {

	private static final Logger log = LoggerFactory.getLogger(ArticleHandler.class);
	private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";

	/**
	 * 导入到智能问答类型
	 *
	 * @param domains
	 * @param paramMap
	 */
	public static void importArticle(List<String> domains, Map<String, Object> paramMap) {

		// getAssistantInfo also fills paramMap with indexmethod, updatetime and productline, so it
		// has to run before anything reads those keys. When entityid is blank it looks up a
		// default form number, but that default is not written back to paramMap.
		boolean result = getAssistantInfo(paramMap);
		if (!result) {
			log.warn(ResManager.loadKDString("知识库索引或者问答产品字段为空，请先设置应用助手的知识库索引或者问答产品字段。", "ArticleHandler_3", BOS_DEVPORTAL_GPTAS, new Object[0]));
			return;
		}

		CloudAPIHelper cloudAPIHelper = new CloudAPIHelper();

		String productline = (String) paramMap.get("productline");
		if (StringUtils.isNotBlank(productline)) {
			// The window end is fixed once, before any task starts. Every domain and product
			// therefore queries the same upper bound, and updateTime stores exactly that value.
			long current = System.currentTimeMillis();
			paramMap.put("auditedAtEnd", current);

			// 支持多个产品方向，每个产品方向用逗号隔开
			String[] productArray = productline.split(",");
			// pending counts domains, not products. Each task decrements it once, after all of its
			// products are done.
			AtomicInteger pending = new AtomicInteger(domains.size());
			AtomicBoolean failed = new AtomicBoolean(false);

			for (String domain : domains) {
				ThreadPools.executeOnce("knowledage-import", () -> {
					for (String product : productArray) {
						int count = downloadArticles(domain, cloudAPIHelper, paramMap, product, failed);
						log.info(domain + " 已获取" + count + "篇文章");
					}
					// The last task to finish stores the window end, and only when no download failed,
					// so the next run asks again for what this one missed.
					if (pending.decrementAndGet() == 0 && !failed.get()) {
						updateTime(paramMap);
					}
				});
			}
		}
	}

	/**
	 * 按产品线方向下载文章列表
	 * 
	 * @param domain
	 * @param cloudAPIHelper
	 * @param paramMap
	 * @param seriesCode
	 * @param failed     set when a request or a save fails
	 * @return
	 */
	private static int downloadArticles(String domain, CloudAPIHelper cloudAPIHelper, Map<String, Object> paramMap, String seriesCode, AtomicBoolean failed) {
		// Pages start at 1. The loop ends only through a return: on an empty page, a page number
		// below the one requested, the last page, or an error.
		int page = 1;
		int count = 0;
		while (true) {
			// getGetRequestHeader repeats the same page, and the two must agree for the signature.
			String queryString = "category_code=developer01&series_code=" + seriesCode + "&page=" + page + "&pageSize=50"
					+ "&domain=" + domain;
			// With no stored updatetime the query has no time window, so the whole series is
			// fetched. With one, only items audited between it and auditedAtEnd are fetched, with
			// details.
			Object updateTime = paramMap.get("updatetime");
			if (updateTime != null) {
				queryString = queryString + "&auditedAtStart=" + (long) updateTime + "&auditedAtEnd="
						+ (long) paramMap.get("auditedAtEnd") + "&needDetail=true";
			}
			List<Content> contentList = Collections.EMPTY_LIST;
			SearchResult searchResult;
			try {
				String url = "https://api.vendor.example/knowledge/productKnowledge";

				Map<String, String> header = cloudAPIHelper.getGetRequestHeader(seriesCode, page, domain,
						"/knowledge/productKnowledge",
						queryString);
				String result = HttpClientUtils.get(url + "?" + queryString, header, null);

				searchResult = JSONObject.parseObject(result, SearchResult.class);
				contentList = searchResult.getContent();
			} catch (Exception e) {
				// A request or parse error sets failed, which stops the sync time from advancing.
				// The count gathered so far is still returned.
				log.error("downloadArticles error {}", e.getMessage());
				failed.set(true);
				return count;
			}

			if (contentList.isEmpty()) {
				log.info("获取文章数量为0,结束.");
				return count;
			}

			// This is only a warning; paging carries on past 50 pages.
			if (searchResult.getTotalPages().intValue() >= 50) {
				log.warn("取数超过50页,请重新设置过滤条件" + queryString);
			}

			// A server answer below the requested page means there is nothing new. For example,
			// page 3 returned when page 4 was asked for stops the download.
			if (searchResult.getNumber().intValue() < page) {
				log.info("无法获取新的页码.已获取" + page + " 页数据");
				return count;
			}

			try {
				// count holds every item handled, skipped ones included, so the logged total is
				// items seen rather than items saved.
				count += saveContentByList(contentList, paramMap);
				if (!searchResult.isLast()) {
					page++;
				} else {
					log.info("获取结束.已获取" + page + " 页数据");
					return count;
				}
			} catch (Exception e) {
				// A page that cannot be saved ends this product's download, as a request error does.
				log.error("downloadArticles error {}", e.getMessage());
				failed.set(true);
				return count;
			}
		}
	}

	/**
	 * Normalize the file name for Windows
	 *
	 * @param fileName
	 * @return
	 */
	private static String normalizeFileName(String fileName) {

		// Strips / \ : * ? " < > | and line breaks. For example, "a/b:c?" becomes "abc".
		return fileName.replaceAll("[/\\\\:*?\"<>|]", "").replace("\r", "").replace("\n", "");
	}

	private static int saveContentByList(List<Content> contentList, Map<String, Object> paramMap) {
		return saveContentByList(contentList, 0, paramMap);
	}

	private static int saveContentByList(List<Content> contentList, int retryCount, Map<String, Object> paramMap) {
		int count = 0;
		List<DynamicObject> dynamicObjects = new ArrayList<>();
		// Each item adds exactly one to count, whether it is saved or skipped. Items are skipped
		// when they have no title, are not of entity type Knowledge, or have no content. An item
		// whose record createKnlInstance declines is counted too.
		for (Content content : contentList) {
			boolean found = false;
			if (content.getTitle() == null) {
				count++;
				continue;
			}

			if ("Knowledge".equals(content.getEntity_type())) {
				content.getKnowledgeContentType();
				String articleContent = content.getContent();
				if (articleContent != null) {
					saveToFile(content, articleContent, paramMap, dynamicObjects);
					count++;
					found = true;
				}
			}

			if (!found) {
				log.warn("文章不对" + content.getId() + content.getTitle() + "是视频，忽略。");
				count++;
			}
		}

		if (count != contentList.size()) {
			log.info("文章数量不对:" + contentList.size() + " " + count);
		}

		// Records left below the batch size of 50 are flushed here, because saveToFile only
		// flushes full batches.
		if (!dynamicObjects.isEmpty()) {
			saveKnowledage(dynamicObjects);
		}

		return count;
	}

	/**
	 * 将文章转换为知识对象加入待保存列表，满50条即提交保存
	 *
	 * @param content     文章内容
	 * @param fileContent 要保存的内容
	 */
	private static void saveToFile(Content content, String fileContent, Map<String, Object> paramMap, List<DynamicObject> dynamicObjects) {
		DynamicObject dynamicObject = createKnlInstance(content, fileContent, paramMap);
		// A null record means the item is skipped: no entity is configured, the item is not newer
		// than the stored copy, or several records share its number.
		if (dynamicObject == null) {
			return;
		}
		dynamicObjects.add(dynamicObject);
		// saveKnowledage clears the list after saving, so the shared list starts empty again for
		// the next 50.
		if (dynamicObjects.size() >= 50) {
			saveKnowledage(dynamicObjects);
		}
	}

	private static DynamicObject createKnlInstance(Content content, String textContent, Map<String, Object> paramMap) {
		long id = content.getId();
		long updateTime = content.getKnowledgeUpdatedAt();

		if(!paramMap.containsKey("entityid")) {
			return null;
		}

		String entityNumber = (String) paramMap.get("entityid");

		// 根据id找出相关知识对象
		Map<Object, DynamicObject> knowledgeResult = BusinessDataReader.loadFromCache(entityNumber, new QFilter[] { new QFilter("number", "=", String.valueOf(id)) });

		Optional<DynamicObject> optional = knowledgeResult.values().stream().findFirst();
		if (optional.isPresent()) {
			DynamicObject exsitCorpus = optional.get();
			long lastUpdateTime = exsitCorpus.getLong("updatetime");
			// Equal or older update times are skipped. For example, stored 1700 with incoming 1700
			// changes nothing.
			if (updateTime <= lastUpdateTime) {
				return null;
			}
		}

		DynamicObject dynamicObject;
		// A new instance is created only when no record exists. An existing record is reused, so
		// fields not set below keep their values.
		if (knowledgeResult.isEmpty()) {
			dynamicObject = (DynamicObject) EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
		} else if (knowledgeResult.size() == 1) {
			dynamicObject = knowledgeResult.values().stream().findFirst().get();
		} else {
			log.warn("存在多条相同编码的知识");
			return null;
		}
		dynamicObject.set("number", id);
		dynamicObject.set("updatetime", updateTime);
		dynamicObject.set("datasource_id", getDataSourceId(content));
		dynamicObject.set("filepath", String.format("https://portal.vendor.example/knowledge/%d", id));
		dynamicObject.set("name", getFileName(content));
		// Every imported record, existing ones included, is reset to status A and uploadstatus I,
		// so it goes through submit and audit again.
		dynamicObject.set("status", "A"); // 新建;提交;创建索引失败;创建索引成功
		dynamicObject.set("enable", "1");
		dynamicObject.set("uploadstatus", "I");
		// The creator is the current user, which requires RequestContext to hold a numeric user
		// id.
		dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
		dynamicObject.set("group_id", getGroup(content,entityNumber));
		dynamicObject.set("inputcontent_tag", textContent); // 输入内容
		return dynamicObject;
	}

	/**
	 * Answer maps to 1001; Article and every other type map to 1000.
	 */
	private static long getDataSourceId(Content content) {
		long dataSourceId = 0;
		String knowledgeContentType = content.getKnowledgeContentType();
		if ("Article".equals(knowledgeContentType)) {
			dataSourceId = 1000;
		} else if ("Answer".equals(knowledgeContentType)) {
			dataSourceId = 1001;
		} else {
			dataSourceId = 1000;
		}
		return dataSourceId;
	}

	private static String getFileName(Content content) {
		String fileName = content.getTitle();

		if (fileName == null) {
			fileName = String.valueOf(content.getId());
		}

		fileName = normalizeFileName(fileName);
		return fileName;
	}

	private static Object getGroup(Content content,String entityNumber) {
		// This fixed id is the fallback when no knl_group of type cosmic_qa has the computed long
		// number.
		Object group = 1865176043442328718l;
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group",
				new QFilter[] { new QFilter("longnumber", "=", getCode(content.getClassifies())),
						new QFilter("type", "=", "cosmic_qa") });
		if (!result.isEmpty()) {
			Set<Object> ids = result.keySet();
			// With several matches, the last key iterated wins.
			for (Object fid : ids) {
				group = fid;
			}
		}
		return group;
	}

	/**
	 * The code is built from the last classification only: the domain code, then "." and the
	 * module code. For example, domain "fi" with module "gl" gives "fi.gl", a child that is not a
	 * domain gives ".gl", and an empty list gives "".
	 */
	private static String getCode(List<Classifies> classifies) {
		StringBuilder code = new StringBuilder();
		if (!classifies.isEmpty()) {
			Classifies clas = classifies.get(classifies.size() - 1);
			Child child = clas.getChild();
			if (child != null) {
				if ("domain".equalsIgnoreCase(child.getType())) {
					code.append(child.getCode());
				}
				Child child_son = child.getChild();
				if (child_son != null) {
					if ("module".equalsIgnoreCase(child_son.getType())) {
						code.append(".").append(child_son.getCode());
					}
				}
			}
		}
		return code.toString();
	}

	/**
	 * Precondition: the list is non-empty, because the entity name is read from its first element.
	 * Submit runs with isNeedSplit set, only the records that submitted are passed to audit, and
	 * the audit result is not checked.
	 */
	private static List<Object> saveKnowledage(List<DynamicObject> dynamicObjects) {
		// 提交
		DynamicObject[] dynamicObjArrays = new DynamicObject[0];
		OperateOption option = OperateOption.create();
		option.setVariableValue("isNeedSplit", "true");
		// Submit and audit run on the entity the records were created as.
		String entityNumber = dynamicObjects.get(0).getDataEntityType().getName();
		OperationResult opResult = OperationServiceHelper.executeOperate("submit", entityNumber,
				dynamicObjects.toArray(dynamicObjArrays), option);
		List<Object> fids = opResult.getSuccessPkIds();
		Object[] fidArrays = new Object[0];
		// 审核
		OperationServiceHelper.executeOperate("audit", entityNumber, fids.toArray(fidArrays));
		log.info(String.format("本次操作共%d条数据，成功%d条", dynamicObjects.size(), fids.size()));
		// Clearing the list lets saveToFile and saveContentByList share it without saving a record
		// twice.
		dynamicObjects.clear();
		return fids;
	}

	/**
	 * Writes the window end into t_corpus_libs for the row whose number is the entity number, and
	 * does nothing when either value is missing. auditedAtEnd is a millisecond long bound as a
	 * TIMESTAMP parameter.
	 */
	private static void updateTime(Map<String, Object> paramMap) {
		Object auditedAtEnd = paramMap.get("auditedAtEnd");
		Object entityNumber = paramMap.get("entityid");
		if (auditedAtEnd == null || entityNumber == null) {
			return;
		}
		String sql = "update t_corpus_libs set fupdatetime = ? where fnumber = ?";
		Object[] params = { new SqlParameter("fupdatetime", java.sql.Types.TIMESTAMP, auditedAtEnd),
				new SqlParameter("fnumber", java.sql.Types.VARCHAR, entityNumber) };
		DB.update(DBRoute.of("sys"), sql, params);
	}

	/**
	 * Returns true only when a bos_knl_kmconfig row exists for the form and has an indexmethod.
	 */
	public static boolean getAssistantInfo(Map<String, Object> paramMap) {

		String entityNumber = (String)paramMap.get("entityid");
		if(StringUtils.isBlank(entityNumber)) {
			entityNumber = "cosmicintelliqa";
		}
		// 根据表单编码查找知识库配置
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("bos_knl_kmconfig", 
			new QFilter[] { new QFilter("kmformid", "=", entityNumber) });

		Optional<DynamicObject> optional = result.values().stream().findFirst();
		if (optional.isPresent()) {
			DynamicObject dynamicObject = optional.get();
			String indexmethod = dynamicObject.getString("indexmethod");
			long assistantId =dynamicObject.getLong("id");
			if (StringUtils.isNotBlank(indexmethod)) {
				paramMap.put("indexmethod", indexmethod);
			} else {
				return false;
			}
			// updatetime is reloaded by id with only that field. Zero means there has been no
			// sync, so no updatetime key is set and the download fetches everything without a
			// window.
			DynamicObject updateTimeDyo = BusinessDataReader.loadSingle(assistantId, "bos_knl_kmconfig", "updatetime");
			long updatetime = updateTimeDyo.getLong("updatetime");
			if (updatetime != 0) {
				paramMap.put("updatetime", updatetime);
			}
			// On success the product line is always the single series "developer01".
			paramMap.put("productline", "developer01");
			return true;
		}

		return false;
	}
}

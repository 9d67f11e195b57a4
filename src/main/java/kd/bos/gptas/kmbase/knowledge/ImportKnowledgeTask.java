/*
 * Imports uploaded documents into a knowledge base entity as a scheduled task. execute validates
 * the task parameters, then splits the file list into individually uploaded files and files packed
 * in zip archives. Each file found goes through handleFileImport: upload to the attachment file
 * service, an attachment record, parsing by a type-specific parser, and a new knowledge record
 * saved with the "save" operation. Instance fields carry the validated group and org ids, OCR
 * settings, error and warning lists, and progress counters across these steps. The task is also
 * the parser's ParseListener, so a parser can poll getStop and push progress text through
 * updateProgress.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.mvc.base.BaseModel;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters and message lists are set only when the fields are initialized and are never cleared,
 * so they would accumulate over repeated execute calls on the same instance.
 */
public class ImportKnowledgeTask extends AbstractTask implements ParseListener {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(ImportKnowledgeTask.class);

    /**
     * 分组ID
     */
    private String groupId = "";

    /**
     * 使用组织
     */
    private Long useOrgId = 0L;

    /**
     * 系统类型
     */
    private static final String SYSTEM_TYPE = "bos-gptas-km";

    /**
     * 实体编码
     */
    private String entityNumber = "";

    /**
     * 是否问答库
     */
    private boolean isQAKnl = false;

    /**
     * 启用OCR解析
     */
    private boolean enableOcr = false;

    /**
     * 需要进行OCR解析的文件扩展名(来自知识库拆分配置)
     */
    private List<String> fileTypes = new ArrayList<>(10);

    /**
     * 文件服务
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * 禁用的文件扩展名
     */
    private static final List<String> forbiddenExtensions = fileService.getForbiddenExtensions();

    static {
        // Adding java and ts here makes uploadAttachmentFile skip the file-service upload for
        // those types and return an empty path, while their content is still parsed and saved with
        // a jv- or ks- number.
        forbiddenExtensions.add("java");
        forbiddenExtensions.add("ts");
    }

    /**
     * 缓存
     */
    private static final TempFileCache cache =
            CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * 操作选项
     */
    private static final OperateOption option;

    /**
     * 错误信息
     */
    private final List<String> errorInfos = new ArrayList<>(10);

    /**
     * 告警信息
     */
    private final List<String> warnInfos = new ArrayList<>(10);

    /**
     * key：zip包的附件地址  value：zip包的名称
     */
    private Map<String, String> zipFileUrlNameMap = new HashMap<>(16);

    /**
     * 进度百分比
     */
    private int progressPercent = 0;

    /**
     * 上传文件数
     */
    private int fileCount = 0;

    /**
     * 当前解析的文件序号，从1开始，为了和总文件数配合，用于描述当前进度
     */
    private int progressCount = 1;

    /**
     * 成功的文件数量
     */
    private int successCount = 0;

    /**
     * 当前登录用户Id
     */
    private long currentUserId = 0L;

    static {
        // Every save in createKnlObj shares this option, which passes the variable isNeedSplit as
        // the string "true" to the save operation.
        option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map)
            throws KDException {
        // 返回给页面的自定义信息
        Map<String, Object> returnData = new HashMap<>(3);
        // entityNumber must be set before validation, because validateBeforeExecute rejects a
        // blank value and loads that entity's metadata.
        entityNumber = (String) map.get("entityNumber");
        // On failure the validator has already sent success "false" and a message, so the task
        // just returns.
        if (!validateBeforeExecute(map, returnData)) {
            return;
        }
        checkIsStop();

        // 提示开始执行任务
        feedbackProgress(0,
                ResManager.loadKDString("开始执行任务", "ImportKnowledgeTask_3", SYSTEM_TYPE,
                        new Object[0]), null);

        // 获取当前用户id
        currentUserId = requestContext.getCurrUserId();

        // 获取问答类型知识库
        isQAKnl = "true".equals(map.get("isQAKnl"));

        // 获取是否启用OCR解析
        enableOcr = Boolean.TRUE.equals(map.get("enableOcr"));

        // 需要进行OCR解析的文件扩展名
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        // The extensions from the entity's split config decide, together with enableOcr, which
        // files are parsed with OCR in parseFileContent.
        fileTypes = KnowledgeUtils.getExtByFileType(splitConfig.getFileTypes());

        // Validation has already ensured this key exists and the list is non-empty, so fileCount
        // is never zero when used as the progress divisor.
        List<Map<String, String>> fileInfos = (List<Map<String, String>>) map.get("fileInfos");
        // fileCount includes entries whose uploadtype is neither "zip" nor "common".
        // classifyFileInfos drops those, so they can never count as successes, and the run is then
        // reported as not fully successful.
        fileCount = fileInfos.size();

        // zip包的附件地址与zip包名称的对应关系
        if (map.containsKey("zipFileNames")) {
            // The archive names are used only in zip error messages; an archive url missing from
            // this map is reported with an empty name.
            zipFileUrlNameMap = (Map<String, String>) map.get("zipFileNames");
        }

        // 将上传的文件列表按照单独上传和压缩包上传分类
        Map<String, List<Map<String, String>>> zipFileInfos = new HashMap<>(16);
        List<Map<String, String>> commonFileInfos = new ArrayList<>(10);
        classifyFileInfos(fileInfos, zipFileInfos, commonFileInfos);

        // 进度提示信息模板
        String msg = ResManager.loadKDString("正在处理第%1$s/%2$s份文档：%3$s",
                "ImportKnowledgeTask_4", SYSTEM_TYPE, new Object[0]);
        // 处理通过单独文件上传方式上传的文件，将文件入库
        for (Map<String, String> fileInfo : commonFileInfos) {
            // The stop flag is checked before each single file; throwing ends the task without
            // sending the summary data.
            if (getStop()) {
                throw new KDBizException(
                        ResManager.loadKDString("任务已中止。", "ImportKnowledgeTask_21", SYSTEM_TYPE,
                                new Object[0]));
            }
            // 获取文件流
            String url = fileInfo.get("url");
            // A file absent from the temp cache is recorded as an error, and progressCount still
            // advances so later files keep their position in the "n/total" message.
            if (StringUtils.isBlank(url) || !cache.exists(url)) {
                errorInfos.add(fileInfo.get("filename") + "："
                        + ResManager.loadKDString("未获取到文件。", "", SYSTEM_TYPE, new Object[0]));
                progressCount++;
                continue;
            }
            // The cached stream is closed when this block ends, so handleFileImport works on a
            // copy. That copy is read twice: once by the upload, and again by the parser after
            // in.reset().
            try (InputStream in = cache.getInputStream(url)) {
                // 将文件入库并生成知识元数据
                handleFileImport(fileInfo, KnowledgeUtils.copyInputStream(in), msg);
            } catch (IOException e) {
                // handleFileImport catches its own failures, so only closing or copying errors
                // reach here; they are logged but not added to errorInfos.
                log.error(fileInfo.get("filename") + " close error:", e);
            }
        }

        // 处理通过压缩包上传方式上传的文件，将文件逐个入库
        handleZipFileImport(zipFileInfos, msg);

        // 返回导入消息
        if (successCount == fileCount && errorInfos.isEmpty()) {
            // 所有文件均导入成功
            returnData.put("success", "true");
        } else {
            // 有文件导入失败
            returnData.put("success", "false");
        }
        // Example: 3 files, all saved, but one upload returned a blank path. The result is
        // importFileCount 3 and successCount 3, yet success is "false", because that upload added
        // an error message.
        returnData.put("importFileCount", fileCount);
        returnData.put("successCount", successCount);
        returnData.put("errorInfos", errorInfos);
        returnData.put("warnInfos", warnInfos);
        feedbackCustomdata(returnData);
    }

    /**
     * 校验执行前的数据
     *
     * @param dataMap
     * @param returnData
     * @return
     */
    private boolean validateBeforeExecute(Map<String, Object> dataMap,
            Map<String, Object> returnData) {
        // Checks run in order, and the first one that fails sends success "false" with a message
        // through feedbackCustomdata and returns false.
        if (null == dataMap || dataMap.isEmpty() || !dataMap.containsKey("fileInfos")) {
            returnData.put("success", "false");
            String message = ResManager.loadKDString("未获取到文档信息，请重试。",
                    "ImportKnowledgeTask_0", SYSTEM_TYPE, new Object[0]);
            log.error(message);
            returnData.put("message", message);
            feedbackCustomdata(returnData);
            return false;
        }
        List<Map<String, String>> fileInfos = (List<Map<String, String>>) dataMap.get("fileInfos");
        if (fileInfos.isEmpty()) {
            returnData.put("success", "false");
            String message = ResManager.loadKDString("待上传文档为空。", "ImportKnowledgeTask_1",
                    SYSTEM_TYPE, new Object[0]);
            log.error(message);
            returnData.put("message", message);
            feedbackCustomdata(returnData);
            return false;
        }
        if (StringUtils.isBlank(entityNumber)) {
            returnData.put("success", "false");
            returnData.put("message",
                    ResManager.loadKDString("未获取到知识库信息，请重试。", "ImportKnowledgeTask_19",
                            SYSTEM_TYPE, new Object[0]));
            feedbackCustomdata(returnData);
            return false;
        }

        // 如果存在group字段，且为空，说明是分组类型知识库，但未选择分组，则不允许导入
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        boolean isGroupKM = properties.containsKey("group");
        // 获取分组ID
        groupId = (String) dataMap.get("groupId");
        if (isGroupKM && StringUtils.isBlank(groupId)) {
            returnData.put("success", "false");
            returnData.put("message",
                    ResManager.loadKDString("未获取到分组信息，请检查是否已选择分组。",
                            "ImportKnowledgeTask_2", SYSTEM_TYPE, new Object[0]));
            feedbackCustomdata(returnData);
            return false;
        }

        // 判断是否使用组织
        boolean isOrgKM = properties.containsKey("org");
        // When the useOrg key is absent, useOrgId stays 0L, which createKnlObj treats as no
        // organization.
        if (isOrgKM && dataMap.containsKey("useOrg")) {
            Object useOrg = dataMap.get("useOrg");
            if (null == useOrg) {
                returnData.put("success", "false");
                returnData.put("message",
                        ResManager.loadKDString("未获取到组织信息，请检查是否选择组织。",
                                "ImportKnowledgeTask_22", SYSTEM_TYPE, new Object[0]));
                feedbackCustomdata(returnData);
                return false;
            } else {
                // The value is parsed from its text form, so "100234" gives 100234L, while
                // non-numeric text throws NumberFormatException out of execute.
                useOrgId = Long.parseLong(useOrg.toString());
            }

        }

        return true;
    }

    /**
     * 按照单独上传和压缩包上传分类文件列表
     *
     * @param fileInfos       文件列表
     * @param zipFileInfos    压缩包文件列表
     * @param commonFileInfos 单独上传文件列表
     */
    private void classifyFileInfos(List<Map<String, String>> fileInfos,
            Map<String, List<Map<String, String>>> zipFileInfos,
            List<Map<String, String>> commonFileInfos) {

        // The 10% reported here is the base that handleFileImport adds its per-file share to.
        feedbackProgress(10,
                ResManager.loadKDString("正在获取待上传文档列表", "ImportKnowledgeTask_20", SYSTEM_TYPE,
                        new Object[0]), null);

        // Entries with any other uploadtype, including null, go into neither collection. Zip
        // entries are grouped by archive url, so each archive is opened and scanned once for all
        // of its requested files.
        for (Map<String, String> fileInfo : fileInfos) {
            String uploadType = fileInfo.get("uploadtype");
            if ("zip".equals(uploadType)) {
                // 将上传的zip文件按照url为key分类
                zipFileInfos.computeIfAbsent(fileInfo.get("url"), k -> new ArrayList<>())
                        .add(fileInfo);
            } else if ("common".equals(uploadType)) {
                // 收集单独上传的文件
                commonFileInfos.add(fileInfo);
            }
        }
    }

    /**
     * 处理单独上传的文件，将文件内容入库
     *
     * @param fileInfo
     * @param in
     * @param msg
     */
    private void handleFileImport(Map<String, String> fileInfo, InputStream in, String msg) {
        checkIsStop();
        // Multiplying before dividing keeps integer division from truncating to zero. With
        // fileCount 4, file 1 gives 10 + 80*1/4 = 30 and file 4 gives 90, so the range is 11 to
        // 90.
        progressPercent = 10 + 80 * progressCount / fileCount;
        feedbackProgress(progressPercent,
                String.format(msg, progressCount, fileCount,
                        ResManager.loadKDString("文档信息读取", "ImportKnowledgeTask_5", SYSTEM_TYPE,
                                new Object[0])), null);
        // 生成知识主键
        long knlId = ID.genLongId();
        String fileName = fileInfo.get("filename");
        String fileType = fileInfo.get("filetype");
        if (StringUtils.isNotBlank(fileType)) {
            // Lowercasing makes the type match the lowercase forbidden extensions and the OCR
            // extension list, which are compared case-sensitively.
            fileType = fileType.toLowerCase();
        }
        String fileSize = fileInfo.get("filesize");
        String fileHash = fileInfo.get("filehash");

        // Any exception from the upload, attachment, parse or save steps is recorded as
        // "name:message", and the task moves on to the next file.
        try {
            // 1、将附件上传至文件服务
            feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount,
                    ResManager.loadKDString("文档上传", "ImportKnowledgeTask_6", SYSTEM_TYPE,
                            new Object[0])), null);
            // An empty path comes back for forbidden types or a failed upload, and the import
            // continues with that empty url.
            String url = uploadAttachmentFile(fileName, fileType, in);

            // 2、附件信息入库
            saveAttachmentInfo(entityNumber, fileName, knlId, url, Integer.parseInt(fileSize));

            // 3、解析文件内容，生成知识内容存入数据库
            feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount,
                    ResManager.loadKDString("文档解析", "ImportKnowledgeTask_7", SYSTEM_TYPE,
                            new Object[0])), null);

            // 解析文件内容进行入库
            boolean[] ocrParse = new boolean[] {false};
            // The parser reads the same stream the upload consumed; uploadAttachmentFile rewinds
            // it with reset() after a successful upload. ocrParse is filled in as an output flag.
            String content =
                    parseFileContent(fileType, in, url, entityNumber, isQAKnl, ocrParse);

            // 将数据存入数据库
            feedbackProgress(progressPercent,
                    ResManager.loadKDString("保存知识", "ImportKnowledgeTask_10", SYSTEM_TYPE,
                            new Object[0]), null);

            // The same knlId is used as the attachment's billPkId above, which ties the stored
            // attachment to this record.
            createKnlObj(knlId, fileName, fileType, isQAKnl, content, entityNumber, currentUserId,
                    fileHash, ocrParse[0]);

        } catch (Exception e) {
            // progressCount is still advanced after a failure, because the exception is caught
            // here.
            errorInfos.add(fileName + ":" + e.getMessage());
            log.error(fileName + " parse error:", e);
        }
        // 文件处理完成之后，将文件序号加1，用于下一个文件处理过程中描述进度
        progressCount++;
    }

    /**
     * 处理zip压缩包上传的文件，将每个文件解压读取后，将文件内容入库
     *
     * @param zipFileInfos
     * @param msg
     */
    private void handleZipFileImport(Map<String, List<Map<String, String>>> zipFileInfos,
            String msg) {
        for (Map.Entry<String, List<Map<String, String>>> entry : zipFileInfos.entrySet()) {
            if (getStop()) {
                throw new KDBizException(
                        ResManager.loadKDString("任务已中止。", "ImportKnowledgeTask_21", SYSTEM_TYPE,
                                new Object[0]));
            }
            String zipUrl = entry.getKey();
            String zipName = zipFileUrlNameMap.getOrDefault(zipUrl, "");
            List<Map<String, String>> singleZipFileInfos = entry.getValue();
            // Collectors.toMap throws IllegalStateException if two requested files share a
            // relativepath. Neither catch below handles it, so it ends execute.
            Map<String, Map<String, String>> filePathInfoMap =
                    singleZipFileInfos.stream().collect(
                            Collectors.toMap(k -> k.get("relativepath"), v -> v));
            try (InputStream inputStream = cache.getInputStream(zipUrl)) {
                try (ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)) {
                    ZipArchiveEntry zipEntry;
                    // Entries are streamed in archive order, and only those matching a requested
                    // relativepath are imported. A requested file missing from the archive is
                    // never processed, gets no error, and does not advance progressCount.
                    while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {
                        // 文件名出现无法识别的字符时，按GBK重新解码原始名称
                        String relativePath = zipEntry.getName().contains("?")
                                ? new String(zipEntry.getRawName(), "GBK")
                                : zipEntry.getName();
                        if (!filePathInfoMap.containsKey(relativePath)) {
                            continue;
                        }
                        // 获取zipEntry对应的单独上传的文件信息
                        Map<String, String> fileInfo = filePathInfoMap.get(relativePath);
                        // 文件流在循环中会被读取下一个条目的信息，需要单独拷贝一份
                        InputStream in = KnowledgeUtils.copyInputStream(zipInputStream);
                        // 将文件入库并生成知识元数据
                        handleFileImport(fileInfo, in, msg);
                    }
                }
            } catch (IOException e) {
                // Both catches end only the current archive: files already imported from it stay
                // saved, the error names the archive, and the loop continues with the next
                // archive.
                log.error(zipName + " import error:", e);
                errorInfos.add(
                        String.format(
                                ResManager.loadKDString("%1$s：上传文件存在问题：%2$s",
                                        "ImportKnowledgeTask_13", SYSTEM_TYPE, new Object[0]),
                                zipName, e.getMessage()));
            } catch (IllegalArgumentException e) {
                log.error(zipName + " parse file error:", e);
                errorInfos.add(
                        String.format(
                                ResManager.loadKDString("%1$s：文件解析存在问题：%2$s",
                                        "ImportKnowledgeTask_14", SYSTEM_TYPE, new Object[0]),
                                zipName, e.getMessage()));
            }
        }

    }

    /**
     * 保存知识元数据，向表中保存数据
     *
     * @param knlId
     * @param fileName
     * @param fileType
     * @param isQAKnl
     * @param content
     * @param entityNumber
     * @param currUserId
     * @param fileHash
     * @param ocrParse
     */
    private void createKnlObj(Long knlId, String fileName, String fileType, boolean isQAKnl,
            String content, String entityNumber, Long currUserId, String fileHash,
            boolean ocrParse) {
        // A BaseModel for the entity number is used to create a new, empty data object of that
        // entity.
        BaseModel baseModel = new BaseModel(entityNumber, "", new HashMap<>(0));
        DynamicObject knlObj = (DynamicObject) baseModel.createNewData();

        knlObj.set("id", knlId);
        knlObj.set("name", fileName);
        knlObj.set("number", generateKnlNumber(fileType, knlId));
        knlObj.set("status", "A");
        knlObj.set("uploadstatus", "I");

        // 获取数据类型
        String type = KnowledgeUtils.getSplitTypeByExtention(fileType, isQAKnl);
        knlObj.set("type", type);

        knlObj.set("filehash", fileHash);
        knlObj.set("creator_id", currUserId);

        // This records whether OCR was actually chosen for this file, not the task-level enableOcr
        // flag.
        knlObj.set("enableocr", ocrParse);

        if (StringUtils.isNotBlank(groupId)) {
            knlObj.set("group_id", groupId);
        }

        // Zero means no organization was given, matching the field's default.
        if (null != useOrgId && 0L != useOrgId) {
            knlObj.set("org_id", useOrgId);
        }

        // content is blank only when fileType was blank, because parseFileContent returns ""
        // without parsing in that case. Such a record is saved without content.
        if (StringUtils.isNotBlank(content)) {
            knlObj.set("inputcontent_tag", content);
        }

        OperationResult result = OperationServiceHelper.executeOperate("save",
                entityNumber, new DynamicObject[] {knlObj}, option);
        boolean success = result.isSuccess();
        if (success) {
            // This is the only place successCount grows, so a file counts as imported only when
            // its save succeeds.
            successCount++;
        } else {
            // Only the first error or validation message of a failed save is kept.
            List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
            if (!infos.isEmpty()) {
                errorInfos.add(infos.get(0).getMessage());
            }
        }
    }

    /**
     * 生成知识编码
     * <p>java类文件：java转换数据，编码形如“jv-20231225-1612240708823904256”</p>
     * <p>typescript类文件：ts转换数据，编码形如“ks-20231225-1612240708823904256”</p>
     * <p>其它文件：doc转换数据，编码形如“doc-1612240708823904256”</p>
     *
     * @param fileType
     * @param knlId
     * @return
     */
    private String generateKnlNumber(String fileType, Long knlId) {
        StringBuilder knlNumber = new StringBuilder();
        // Java and TypeScript numbers use today's date plus the knowledge id, which keeps them
        // unique. All other types use the knowledge id alone.
        if ("java".equalsIgnoreCase(fileType)) {
            knlNumber.append("jv-");
            knlNumber.append(
                            LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")))
                    .append("-")
                    .append(knlId);
        } else if ("ts".equalsIgnoreCase(fileType)) {
            knlNumber.append("ks-");
            knlNumber.append(
                            LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")))
                    .append("-")
                    .append(knlId);
        } else {
            // A null or blank fileType also ends up here, because equalsIgnoreCase returns false
            // for null.
            knlNumber.append("doc-").append(knlId);
        }
        return knlNumber.toString();
    }

    /**
     * 拷贝ZipInputStream中的输入流，在读取下一个条目时，ZipInputStream的location会变化
     *
     * @param in
     * @return
     */
    private InputStream copyInputStream(InputStream in) {
        // The input is read to its end in 1 KB chunks, so a whole entry is held in memory. The
        // returned ByteArrayInputStream can be rewound with reset().
        byte[] buffer = new byte[1024];
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int len;
            while ((len = in.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return new ByteArrayInputStream(baos.toByteArray());
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 将文件上传至文件服务
     */
    private String uploadAttachmentFile(String fileName, String fileType, InputStream in)
            throws IOException {
        // This is an exact, case-sensitive match on the lowercased type. Forbidden types skip the
        // upload and return an empty path without recording an error.
        if (!forbiddenExtensions.contains(fileType)) {
            String uploadPath = getKnlFileUploadPath(fileName);
            FileItem fileItem = new FileItem(fileName, uploadPath, in);
            // The path returned by the file service replaces the requested path and is what the
            // attachment and the parser receive.
            uploadPath = fileService.upload(fileItem);
            if (StringUtils.isBlank(uploadPath)) {
                String message = fileName + "："
                        + ResManager.loadKDString("文件上传失败，请检查文件服务后重试。",
                        "ImportKnowledgeTask_8", SYSTEM_TYPE, new Object[0]);
                errorInfos.add(message);
                log.error(message);
                // A failed upload does not throw. The error is recorded and the empty path is
                // returned, so the file is still parsed and saved.
                return "";
            }
            // Rewinding lets parseFileContent read the content from the start; this depends on the
            // stream supporting reset.
            in.reset();
            return uploadPath;
        } else {
            return "";
        }
    }

    /**
     * 保存附件信息
     *
     * @param entityNumber
     * @param fileName
     * @param knlPkId
     * @param filePath
     * @param size
     */
    private void saveAttachmentInfo(String entityNumber, String fileName, Long knlPkId,
            String filePath, long size) {
        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put("name", fileName);
        attachmentMap.put("entityNum", entityNumber);
        attachmentMap.put("billPkId", knlPkId);
        // The size comes from Integer.parseInt of the filesize field and is widened to long here.
        attachmentMap.put("size", size);
        attachmentMap.put("status", "success");
        attachmentMap.put("lastModified", new Date().getTime());
        attachmentMap.put("url", filePath);
        // The attachment is bound to the record id in the attachmentpanelap panel before the
        // record itself is saved in createKnlObj.
        AttachmentServiceHelper.upload(entityNumber, knlPkId, "attachmentpanelap",
                Collections.singletonList(attachmentMap));
    }

    /**
     * 获得知识库文件上传路径
     *
     * @param fileName 文件名称
     * @return 上传文件的路径
     */
    private static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：获取上下文失败。", "ImportKnowledgeTask_15",
                            SYSTEM_TYPE, new Object[0]));
        }
        // The root is normalized to a leading slash and no trailing slash. "files/" becomes
        // "/files", and the default "/" becomes "", so the path then starts with "/tenantId".
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }

        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：未获取到租户ID。", "ImportKnowledgeTask_16",
                            SYSTEM_TYPE, new Object[0]));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：未获取到数据中心ID。", "ImportKnowledgeTask_17",
                            SYSTEM_TYPE, new Object[0]));
        }

        // Only the last name segment is used, so separators in the uploaded name cannot add
        // directories. "." and "..", which would refer to directories, are rejected.
        String baseName = getFileBaseName(fileName);
        if (".".equals(baseName) || "..".equals(baseName)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：文件名称不合法。", "ImportKnowledgeTask_23",
                            SYSTEM_TYPE, new Object[0]));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // Example: root "/files", tenant "t1", account "a1" and name "x/y.pdf" give
        // "/files/t1/a1/" plus today's yyyyMMdd folder plus "/y.pdf".
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, baseName);
    }

    /**
     * 获取不含目录部分的文件名称
     *
     * @param fileName 文件名称
     * @return 文件名称的最后一段
     */
    private static String getFileBaseName(String fileName) {
        String name = null == fileName ? "" : fileName;
        // Both separators are considered. For "dir\sub/a.txt" the index is 7, giving "a.txt". With
        // no separator the index is -1 and the whole name is returned; a name ending in a
        // separator gives "".
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    /**
     * 解析文件内容
     *
     * @param fileType
     * @param in
     * @param url
     * @param entityNumber
     * @param isQAKnl
     * @param ocrParse 输出参数，记录是否使用OCR解析
     * @return
     */
    private String parseFileContent(String fileType, InputStream in, String url,
            String entityNumber, boolean isQAKnl, boolean[] ocrParse) {
        // With a blank type no parser is requested and ocrParse stays false. The caller still
        // saves a record, without content.
        if (StringUtils.isBlank(fileType)) {
            return "";
        }
        // 按文件类型获取解析器
        DocParser parser = FileParseFactory.getParser(fileType,
                StringUtils.isBlank(entityNumber) ? "" : entityNumber);

        parser.setSplitType(KnowledgeUtils.getSplitTypeByExtention(fileType, isQAKnl));
        // OCR is used only when the task enables it and the split config lists this extension.
        ocrParse[0] = enableOcr && fileTypes.contains(fileType);
        parser.setEnableOCR(ocrParse[0]);
        String content;
        try {
            // Passing this as the listener lets the parser check getStop and report through
            // updateProgress.
            content = parser.parse(in, url, this);
        } catch (IOException e) {
            // The IOException is wrapped in a business exception, which handleFileImport catches
            // and records against the file.
            throw new KDBizException(e.toString());
        }

        // Blank parsed content is an error, so the file is not saved as a record.
        if (StringUtils.isBlank(content)) {
            throw new KDBizException(
                    ResManager.loadKDString("知识内容不能为空。", "ImportKnowledgeTask_18", SYSTEM_TYPE,
                            new Object[0]));
        }

        // Warnings are collected per file, without the file name, and returned as warnInfos.
        String warnMsg = parser.getWarnMsg();
        if (StringUtils.isNotBlank(warnMsg)) {
            warnInfos.add(warnMsg);
        }

        return content;
    }

    @Override
    public boolean getStop() {
        // Both the import loops and the parser use this to see whether the task was asked to stop.
        return isStop();
    }

    @Override
    public void updateProgress(String progress) {
        String msg = ResManager.loadKDString("正在处理第%1$s/%2$s份文档：%3$s",
                "ImportKnowledgeTask_4", SYSTEM_TYPE, new Object[0]);
        // This reuses progressPercent and progressCount, so parser messages appear under the
        // current file's number without moving the percentage.
        feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount, progress),
                null);
    }

}

/*
 * Collects uploaded knowledge files, either single documents or ZIP archives, into the
 * "entryentity" grid and hands them to a background import job. Each upload goes through
 * afterUpload, which pairs URLs with names and refreshes the allowed types, the name length limit
 * and the hash-to-names map of existing knowledge. It then calls batchFillFileInfoEntry, which
 * sends ZIPs to loadZipFileInfos and other files to loadSingleFileInfo; these measure size,
 * compute a SHA-256 hash, reject files whose name and content already exist, and add one grid row
 * per accepted file. The fields existFileNames, zipFileUrlNameMap, existFileHashNameMap and
 * importErrorInfos carry state between these steps and across uploads. Pressing OK is blocked by
 * beforeClick when the grid is empty; otherwise click calls dispatchImportKnlTask, which packs the
 * rows into job parameters, starts a realtime job on the parent view and closes this form.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 导入知识
 */
public class ImportKnowledgeFormPlugin extends AbstractFormPlugin implements UploadListener {
    
    private final static Logger log = LoggerFactory.getLogger(ImportKnowledgeFormPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call here, so all prompt texts are
     * looked up under it.
     */
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    private static final String BTN_OK = "btnok";
    private static final String PROP_CREATE_ORG = "createorg";
    private static final String PROP_FILE_HASH = "filehash";
    private static final String OPTION_ENABLE_OCR = "enableocr";
    private static final String PARAM_USEORG = "useOrg";
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";
    private static final String CONTAINER_CREATE_ORG = "createorgap";
    /**
     * Action id of the close callback set on the job progress form in dispatchImportKnlTask.
     */
    private static final String CALLBACK_TASK_IMPORT_KNL = "taskImportKnl";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; a file of exactly this size is accepted, because both
     * size checks reject only sizes greater than it.
     */
    private static final int UPLOAD_FILE_MAX_SIZE = 100 * 1024 * 1024;
    // 可以上传的文件类型列表，根据业务需要可以扩展
    private List<String> fileTypeList = new ArrayList<>(10);
    /**
     * Every file name handed to a grid row by getFileNameWithoutDuplicate; no method here clears
     * it, so names from earlier uploads on the same instance still force "(n)" suffixes on later
     * ones.
     */
    private final Set<String> existFileNames = new HashSet<>(16);
    /**
     * Name length limit, replaced on each upload by getEntityNameMaxLenth;
     * getFileNameByRelativePath truncates ZIP entry names against it.
     */
    private int nameMaxLenth = 200;
    /**
     * Shared temporary file cache from which uploaded files and archives are read by their URL.
     */
    private final static TempFileCache tempFileCache =
        CacheFactory.getCommonCacheFactory().getTempFileCache();
    // 记录文件导入失败的原因
    private final List<String> importErrorInfos = new ArrayList<>(10);
    // 记录导入的压缩文件,key为压缩包的url，value为压缩包名称
    private Map<String, String> zipFileUrlNameMap = new HashMap<>(16);
    /**
     * Content hash mapped to the names already known with that content, drawn from stored
     * knowledge, existing grid rows and files accepted in the current upload; rebuilt at the start
     * of each upload and read by validateDuplicateFile.
     */
    private Map<String, Set<String>> existFileHashNameMap = new HashMap<>(16);

    /**
     * Registers for the OK button click and as upload listener on both upload buttons;
     * afterBindData shows only one of them at a time.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
        Button btnUpload = this.getControl("btn_upload");
        btnUpload.addUploadListener(this);
        Button btnUploadQA = this.getControl("btn_upload_qa");
        btnUploadQA.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // "isQAKnl" is compared with the string "true", so any other value, including null,
        // selects the general document mode and its tip text.
        Object isQAKnl = this.getView().getFormShowParameter().getCustomParam("isQAKnl");
        if ("true".equals(isQAKnl)) {
            this.getModel().setValue("uploadtips",
                ResManager.loadKDString("支持上传以下文件类型：XLS、XLSX，以及ZIP文件。",
                    "ImprotKnowledgeFormPlugin_0", SYSTEM_TYPE));
        } else {
            this.getModel().setValue("uploadtips",
                ResManager.loadKDString("支持上传以下文件类型：PDF、TXT、DOCX、DOC、XLS、XLSX、JAVA、TS以及ZIP文件。",
                    "ImprotKnowledgeFormPlugin_1", SYSTEM_TYPE));
        }
        // A "useOrg" parameter is parsed as a long id and preset into the create org field; a
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        FormShowParameter fsp = getView().getFormShowParameter();
        String useOrg = (String)fsp.getCustomParam(PARAM_USEORG);
        if (StringUtils.isNotBlank(useOrg)) {
            this.getModel().setValue(PROP_CREATE_ORG, Long.parseLong(useOrg));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object isQAKnl = fsp.getCustomParam("isQAKnl");
        if ("true".equals(isQAKnl)) {
            // In QA mode only btn_upload_qa is shown, otherwise only btn_upload; both feed
            // afterUpload.
            getView().setVisible(true, "btn_upload_qa");
            getView().setVisible(false, "btn_upload");
        } else {
            getView().setVisible(true, "btn_upload");
            getView().setVisible(false, "btn_upload_qa");
        }
        // The create org container appears only when an entity number is given and that entity has
        // an "org" property; with no entity number it stays hidden.
        String entityNumber = (String)fsp.getCustomParam(PARAM_ENTITY_NUMBER);
        if (StringUtils.isBlank(entityNumber)) {
            getView().setVisible(false, CONTAINER_CREATE_ORG);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            boolean isOrgKM = entityType.getProperties().containsKey("org");
            getView().setVisible(isOrgKM, CONTAINER_CREATE_ORG);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Whether the OCR option is offered depends on the target entity's split configuration,
        // see setEnableOCRVisible.
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam(PARAM_ENTITY_NUMBER);
        setEnableOCRVisible(entityNumber);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {
                DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("entryentity");
                if (entryEntity.isEmpty()) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("未获取到有效文件，请检查上传文件。",
                                "ImprotKnowledgeFormPlugin_2", SYSTEM_TYPE));
                    // Cancelling stops the click event, so dispatchImportKnlTask is not reached
                    // with an empty grid.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // A null event, or missing URL or name arrays, is reported as an upload failure and
        // nothing is added to the grid.
        if (evt == null) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。",
                        "ImprotKnowledgeFormPlugin_3", SYSTEM_TYPE));
            return;
        }
        Object[] urls = evt.getUrls();
        Object[] fileNames = evt.getNames();
        if (urls == null || fileNames == null) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。",
                        "ImprotKnowledgeFormPlugin_3", SYSTEM_TYPE));
            return;
        }
        // Names are paired with URLs by index, so the names array must have at least as many
        // entries as the URL array; pairs with a blank URL or name are dropped. Because a HashMap
        // holds them, files are processed in hash order rather than upload order, which decides
        // which of two same-named files keeps the plain name.
        Map<String, String> fileUrlNameMap = new HashMap<>(urls.length);
        for (int i = 0; i < urls.length; i++) {
            if (StringUtils.isNotBlank(urls[i]) && StringUtils.isNotBlank(fileNames[i])) {
                fileUrlNameMap.put(urls[i].toString(), fileNames[i].toString());
            }
        }
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam(PARAM_ENTITY_NUMBER);
        // Recomputed on every upload because it depends on the entity passed to the form.
        this.nameMaxLenth = getEntityNameMaxLenth(entityNumber);
        Object isQAKnl = fsp.getCustomParam("isQAKnl");
        if ("true".equals(isQAKnl)) {
            // Lookups lowercase the extension first, so "XLS" and "xls" both match this list.
            this.fileTypeList = Arrays.asList("xls", "xlsx");
        } else {
            this.fileTypeList = Arrays.asList("pdf", "PDF", "txt", "TXT", "docx", "DOCX", "doc",
                "DOC", "xls", "XLS", "xlsx", "XLSX", "java", "JAVA", "ts", "TS");
        }
        // Rebuilt per upload so it covers stored knowledge plus rows already in the grid from
        // earlier uploads.
        this.existFileHashNameMap = getExistFileHashNameMap(entityNumber);
        // Errors are gathered per upload; if any occur they are shown together in one message and
        // the empty-grid tip below is skipped.
        importErrorInfos.clear();
        batchFillFileInfoEntry(fileUrlNameMap);
        if (!importErrorInfos.isEmpty()) {
            String title =
                ResManager.loadKDString("存在上传失败的知识。", "ImprotKnowledgeFormPlugin_7", SYSTEM_TYPE);
            this.getView().showMessage(title, String.join("\n", importErrorInfos),
                MessageTypes.Default);
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("未获取到有效文件，请检查上传文件。",
                    "ImprotKnowledgeFormPlugin_2", SYSTEM_TYPE));
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {
                dispatchImportKnlTask();
            }
        }
    }

    /**
     * 批量填充文件信息
     *
     * @param fileUrlNameMap 文件url和文件名称的映射
     */
    private void batchFillFileInfoEntry(Map<String, String> fileUrlNameMap) {
        // The extension is the text after the last dot; a name with no dot or only a leading dot,
        // such as ".pdf", is skipped. "zip" is matched case-insensitively and sent to
        // loadZipFileInfos; any other extension must be in fileTypeList after lowercasing, or the
        // file is ignored without a message.
        for (Map.Entry<String, String> entry : fileUrlNameMap.entrySet()) {
            String fileUrl = entry.getKey();
            String fileName = entry.getValue();
            int suffixIndex = fileName.lastIndexOf(".");
            if (suffixIndex <= 0) {
                continue;
            }
            String fileType = fileName.substring(suffixIndex + 1);
            try {
                if ("zip".equalsIgnoreCase(fileType)) {
                    loadZipFileInfos(fileName, fileUrl);
                } else {
                    if (fileTypeList.contains(fileType.toLowerCase())) {
                        loadSingleFileInfo(fileName, fileType, fileUrl);
                    }
                }
            } catch (IOException e) {
                // An IOException from one file is logged and shown as a tip, and the loop goes on
                // with the remaining files.
                log.error(fileName, e);
                this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("获取文件信息失败：%s",
                        "ImprotKnowledgeFormPlugin_8", SYSTEM_TYPE), e.getMessage()));
            }
        }
    }

    /**
     * 分发导入知识任务
     */
    private void dispatchImportKnlTask() {
        // Checks the grid again, so an empty grid never produces a job even when this method is
        // reached without beforeClick cancelling.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("未获取到文件信息，请重新上传。",
                    "ImprotKnowledgeFormPlugin_4", SYSTEM_TYPE));
            return;
        }
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam(PARAM_ENTITY_NUMBER);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The job runs under the target entity's app id, as the current user and in the current
        // language, and executes the task class named below.
        String appId = entityType.getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        // Example: entity display name "Knowledge" and form caption "Import" give the job name
        // "Knowledge-Import".
        LocaleString jobName = new LocaleString(entityType.getDisplayName().getLocaleValue() + "-"
            + fsp.getFormConfig().getCaption().getLocaleValue());
        jobInfo.setName(jobName.toString());
        jobInfo.setNumber(entityNumber + "_importKnlJob");
        // A fresh id per dispatch, so repeated imports create separate jobs while sharing the
        // number entityNumber + "_importKnlJob".
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.bos.gptas.kmbase.knowledge.ImportKnowledgeTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(16);
        // Carries the current checkbox value, which setEnableOCRVisible preset from the split
        // configuration.
        params.put("enableOcr", this.getModel().getValue(OPTION_ENABLE_OCR));
        params.put("isQAKnl", fsp.getCustomParam("isQAKnl"));
        params.put("fileInfos", getAllUploadFileInfos(entryEntity));
        // Sent only when at least one archive produced a row; rows from one archive share its URL
        // and are told apart by relativepath.
        if (!zipFileUrlNameMap.isEmpty()) {
            params.put("zipFileNames", zipFileUrlNameMap);
        }
        params.put(PARAM_ENTITY_NUMBER, entityNumber);
        Object groupId = fsp.getCustomParam("groupId");
        if (null != groupId) {
            params.put("groupId", groupId);
        }
        // An org chosen in the create org field wins over the "useOrg" custom parameter; with
        // neither, no useOrg entry is sent.
        Object createOrg = this.getModel().getValue(PROP_CREATE_ORG);
        if (null != createOrg) {
            params.put(PARAM_USEORG, ((DynamicObject)createOrg).getPkValue());
        } else {
            Object useOrg = fsp.getCustomParam(PARAM_USEORG);
            if (StringUtils.isNotBlank(useOrg)) {
                params.put(PARAM_USEORG, useOrg);
            }
        }
        jobInfo.setParams(params);
        // When the progress form closes, the callback targets KMTemplateListPlugin with action id
        // taskImportKnl.
        CloseCallBack closeCallBack = new CloseCallBack(
            "kd.bos.gptas.kmbase.knowledge.KMTemplateListPlugin", CALLBACK_TASK_IMPORT_KNL);
        IFormView parentView = this.getView().getParentView();
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo
            .setCaption(ResManager.loadKDString("任务执行进度", "ImprotKnowledgeFormPlugin_5", SYSTEM_TYPE));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.bos.gptas.kmbase.knowledge.ImportKnowledgeTaskClick");
        // The progress form is opened on the parent view, and sendFormAction pushes that parent's
        // pending actions before this dialog closes.
        JobForm.dispatch(jobFormInfo, parentView);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 获取所有文件信息
     *
     * @param doc 附件信息
     * @return 文件信息列表
     */
    private List<Map<String, String>> getAllUploadFileInfos(DynamicObjectCollection doc) {
        // Each grid row becomes a flat map of string values keyed by the row field names, in grid
        // order; filesize is sent in string form.
        List<Map<String, String>> fileInfos = new ArrayList<>(doc.size());
        for (DynamicObject obj : doc) {
            Map<String, String> fileInfo = new HashMap<>(6);
            fileInfo.put("filename", obj.getString("filename"));
            fileInfo.put("url", obj.getString("url"));
            fileInfo.put("filetype", obj.getString("filetype"));
            fileInfo.put("filesize", obj.getString("filesize"));
            fileInfo.put("uploadtype", obj.getString("uploadtype"));
            fileInfo.put("relativepath", obj.getString("relativepath"));
            fileInfo.put(PROP_FILE_HASH, obj.getString(PROP_FILE_HASH));
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * 获取zip压缩包中的文件信息
     *
     * @param zipFileName 压缩包名称
     * @param zipUrl 压缩包url
     */
    private void loadZipFileInfos(String zipFileName, String zipUrl) {
        // Counts rows created from this archive; only archives with at least one such row go into
        // zipFileUrlNameMap.
        int availableFileCount = 0;
        // Entries are read one after another from a single stream; after getNextZipEntry, reading
        // zipInputStream yields only the current entry's bytes.
        try (InputStream inputStream = tempFileCache.getInputStream(zipUrl);
                ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)) {
            ZipArchiveEntry zipEntry;
            // Directories, "__MACOSX" paths, names with no dot and types outside fileTypeList are
            // skipped without an error message. An entry name that contains '?' is rebuilt from
            // its raw bytes decoded as GBK.
            while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {
                // 文件夹直接跳过
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // 压缩包内的文件路径
                String relativePath = zipEntry.getName().contains("?")
                    ? new String(zipEntry.getRawName(), "GBK") : zipEntry.getName();
                // 苹果电脑导出的zip压缩包无法解析文件夹，文件路径包含 "__MACOSX"，需要过滤掉
                if (relativePath.startsWith("__MACOSX")) {
                    continue;
                }
                int suffixIndex = relativePath.lastIndexOf(".");
                // Only names with no dot at all are skipped here; a leading dot, as in "a/.pdf",
                // passes, unlike in batchFillFileInfoEntry.
                if (suffixIndex < 0) {
                    continue;
                }
                String fileType = relativePath.substring(relativePath.lastIndexOf(".") + 1);
                // 只保留指定类型的文件
                if (!fileTypeList.contains(fileType.toLowerCase())) {
                    continue;
                }
                // 导入同一批次内存在重复的文件，取文件实际路径作为文件标识
                String fileName = getFileNameByRelativePath(relativePath, fileType);
                // 最多读取上限加一个字节，用于判断是否超过大小限制
                InputStream copyInputStream = KnowledgeUtils.copyInputStream(
                    new BoundedInputStream(zipInputStream, UPLOAD_FILE_MAX_SIZE + 1L));
                // Counting reads the bounded copy to its end, so the size never exceeds
                // UPLOAD_FILE_MAX_SIZE + 1 even for a larger entry.
                int fileSize = getFileSize(copyInputStream);
                if (fileSize > UPLOAD_FILE_MAX_SIZE) {
                    importErrorInfos.add(relativePath + ResManager.loadKDString("文件大小超过100M。",
                        "ImprotKnowledgeFormPlugin_6", SYSTEM_TYPE));
                    continue;
                }
                // 重置inputStream，下次读取从头开始
                copyInputStream.reset();
                // 文件hash值
                String fileHash = getFileHashByInputStream(copyInputStream);
                // The check uses the name taken from the path, before any "(n)" suffix is added.
                // The row below records the suffixed name.
                if (!validateDuplicateFile(fileHash, fileName)) {
                    // A rejected entry is reported under its path-derived name and the loop moves
                    // on to the next entry.
                    importErrorInfos.add(String.format(
                        ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。",
                            "ImprotKnowledgeFormPlugin_9", SYSTEM_TYPE), fileName));
                    continue;
                }
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // zip文件内的文件名称仅作为业务知识的名称
                fileName = getFileNameWithoutDuplicate(fileName, fileType);
                // filename gets the possibly suffixed name, relativepath keeps the full path
                // inside the archive, and url is the archive's own URL for every entry from it.
                this.getModel().setValue("filename", fileName, rowIndex);
                this.getModel().setValue("filetype", fileType, rowIndex);
                this.getModel().setValue("relativepath", relativePath, rowIndex);
                this.getModel().setValue("formatsize",
                    KnowledgeUtils.getFileSizeFormat(fileSize), rowIndex);
                this.getModel().setValue("filesize", fileSize, rowIndex);
                this.getModel().setValue("url", zipUrl, rowIndex);
                this.getModel().setValue("uploadtype", "zip", rowIndex);
                this.getModel().setValue("uploaddate", new Date(), rowIndex);
                this.getModel().setValue(PROP_FILE_HASH, fileHash, rowIndex);
                // Recording the accepted content lets validateDuplicateFile refuse a later file in
                // this upload that has the same content under this name.
                existFileHashNameMap.computeIfAbsent(fileHash, k -> new HashSet<>()).add(fileName);
                availableFileCount++;
            }
        } catch (IOException e) {
            // An IOException ends processing of the whole archive; rows already created from
            // earlier entries stay in the grid, and the archive is still recorded below if it
            // produced any.
            log.error(zipFileName, e);
            importErrorInfos.add(zipFileName + "：" + e.getMessage());
        }
        // 仅记录包含有效文件的压缩包
        if (availableFileCount > 0) {
            zipFileUrlNameMap.put(zipUrl, zipFileName);
        }
    }

    /**
     * 获取单个文件信息
     *
     * @param fileName 文件名称
     * @param fileType 文件类型
     * @param fileUrl 文件url
     */
    private void loadSingleFileInfo(String fileName, String fileType, String fileUrl)
        throws IOException {
        InputStream inputStream;
        // The cached stream is copied and then closed by try-with-resources; the copy is read for
        // size, reset, and read again for the hash, so it must support resetting to its start.
        try (InputStream cached = tempFileCache.getInputStream(fileUrl)) {
            inputStream = KnowledgeUtils.copyInputStream(cached);
        }
        int fileSize = getFileSize(inputStream);
        // Unlike ZIP entries, a single file is copied in full before this size check.
        if (fileSize > UPLOAD_FILE_MAX_SIZE) {
            importErrorInfos
                .add(fileName + ResManager.loadKDString("：文件大小超过100M。", "ImprotKnowledgeFormPlugin_6", SYSTEM_TYPE));
            return;
        }
        // 重置inputStream，下次读取从头开始
        inputStream.reset();
        String fileHash = getFileHashByInputStream(inputStream);
        if (!validateDuplicateFile(fileHash, fileName)) {
            importErrorInfos.add(String.format(
                ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。", "ImprotKnowledgeFormPlugin_9", SYSTEM_TYPE), fileName));
            return;
        }
        // Single files keep their own upload URL, uploadtype "common" and relativepath equal to
        // the original name, while filename may carry a "(n)" suffix.
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("filename", getFileNameWithoutDuplicate(fileName, fileType),
            rowIndex);
        this.getModel().setValue("filetype", fileType, rowIndex);
        this.getModel().setValue("formatsize", KnowledgeUtils.getFileSizeFormat(fileSize),
            rowIndex);
        this.getModel().setValue("filesize", fileSize, rowIndex);
        this.getModel().setValue("url", fileUrl, rowIndex);
        this.getModel().setValue("uploadtype", "common", rowIndex);
        // 普通文件的文件实际路径也作为文件标识
        this.getModel().setValue("relativepath", fileName, rowIndex);
        this.getModel().setValue("uploaddate", new Date(), rowIndex);
        this.getModel().setValue(PROP_FILE_HASH, fileHash, rowIndex);
        // The original name, not the suffixed row name, is recorded for duplicate checks later in
        // this upload.
        existFileHashNameMap.computeIfAbsent(fileHash, k -> new HashSet<>()).add(fileName);
    }

    /**
     * 获取实体字段的最大长度
     *
     * @param entityNumber 实体编码
     * @return 字段长度
     */
    private int getEntityNameMaxLenth(String entityNumber) {
        // Falls back to 200 when the entity's "name" property is not a multilingual text property.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty nameProp = entityType.getProperty("name");
        int nameMaxLenth = 200;
        if (nameProp instanceof MuliLangTextProp) {
            nameMaxLenth = ((MuliLangTextProp)nameProp).getMaxLenth();
        }
        return nameMaxLenth;
    }

    /**
     * 根据文件相对路径，计算文件名称，超过字段长度会被截断
     *
     * @param relativePath 文件相对路径
     * @param fileType 文件类型
     * @return 文件名称
     */
    private String getFileNameByRelativePath(String relativePath, String fileType) {
        // 去掉文件后缀名称
        String result = relativePath.substring(0, relativePath.length() - fileType.length() - 1);
        // Both '/' and '\' become the platform separator, so the last path segment is found either
        // way. The caller guarantees relativePath ends with "." + fileType. Example with limit
        // 200: "docs/a/report.pdf" loses ".pdf" to give "docs/a/report", then keeps the segment
        // "report".
        result = result.replace("/", File.separator).replace("\\", File.separator);
        // 提取最后一个分隔符后的部分（即文件名）
        if (result.contains(File.separator)) {
            result = result.substring(result.lastIndexOf(File.separator) + 1);
        }
        // 截取文件名称
        if (result.length() > nameMaxLenth - fileType.length() - 5) {
            // Base names are cut to nameMaxLenth - type length - 5, so the full name is at most
            // nameMaxLenth - 4 characters (196 for limit 200 and "pdf"), leaving room for a suffix
            // up to "(99)".
            result = result.substring(0, nameMaxLenth - fileType.length() - 5);
        }
        return result + "." + fileType;
    }

    /**
     * 批次内直接计算重复后缀
     * @param fileName 文件名
     * @param fileType 文件类型
     * @return 带后缀的文件名
     */
    private String getFileNameWithoutDuplicate(String fileName, String fileType) {
        // 批次内无重复文件名
        if (existFileNames.add(fileName)) {
            // On a clash, counting starts at 1 and the first "base(n).type" not yet taken is used:
            // with "a.pdf" and "a(1).pdf" already taken, "a(2).pdf" is returned. Every returned
            // name is added to existFileNames, and fileType must be the name's actual extension
            // for the base to be cut correctly.
            return fileName;
        }
        // 批次内有重复文件名，需要添加后缀
        int count = 1;
        String fileNameWithoutSuffix = fileName.substring(0, fileName.length() - fileType.length() - 1);
        String tempFileName = fileName;
        while (existFileNames.contains(tempFileName)) {
            tempFileName = fileNameWithoutSuffix + "(" + count + ")." + fileType;
            count++;
        }
        existFileNames.add(tempFileName);
        return tempFileName;
    }

    /**
     * 获取文件大小
     *
     * @param inputStream 文件内容
     * @return 文件大小
     */
    private int getFileSize(InputStream inputStream) throws IOException {
        // Reads to the end in 1024-byte chunks and sums the counts; the stream is left exhausted,
        // so callers reset it before reading it again.
        byte[] buffer = new byte[1024];
        int fileSize = 0;
        int readLength;
        while ((readLength = inputStream.read(buffer)) != -1) {
            fileSize += readLength;
        }
        return fileSize;
    }

    /**
     * 获取知识库中的文件信息
     *
     * @param entityNumber 实体编码
     * @return 文件hash值和文件名称的映射
     */
    private Map<String, Set<String>> getExistFileHashNameMap(String entityNumber) {
        // A blank entity number starts the upload from an empty map, so validateDuplicateFile
        // accepts every file until one has been recorded.
        if (StringUtils.isBlank(entityNumber)) {
            return new HashMap<>(0);
        }
        // 获取知识库中文件hash值和ID的映射
        QFilter knlFilter = new QFilter("filehash", "is not null", 0);
        // Stored knowledge whose hash is null, a single space or empty is left out.
        knlFilter.and("filehash", "!=", " ");
        knlFilter.and("filehash", "!=", "");
        DynamicObjectCollection knlDatas = QueryServiceHelper.query(entityNumber, "id,filehash",
            new QFilter[] {knlFilter});
        // Each stored knowledge id maps to its hash; these ids then select the attachments below.
        Map<String, String> knlIdHashMap = knlDatas.stream()
            .collect(Collectors.toMap(k -> k.getString("id"), k -> k.getString(PROP_FILE_HASH)));
        // 获取附件中的文件名称和hash值的映射
        QFilter attachmentFilter = new QFilter("fbilltype", "=", entityNumber);
        // Attachments are matched by bill type equal to the entity number and owner id among those
        // ids; each attachment name is grouped under its owner's hash, so one hash can collect
        // several names.
        attachmentFilter.and("finterid", "in", knlIdHashMap.keySet());
        DynamicObjectCollection attachmentInfos = QueryServiceHelper.query("bos_attachment",
            "finterid,fattachmentname", new QFilter[] {attachmentFilter});
        Map<String, Set<String>> resultMap = new HashMap<>(attachmentInfos.size());
        for (DynamicObject attachmentInfo : attachmentInfos) {
            String knlId = attachmentInfo.getString("finterid");
            String fileHash = knlIdHashMap.get(knlId);
            String fileName = attachmentInfo.getString("fattachmentname");
            resultMap.computeIfAbsent(fileHash, k -> new HashSet<>()).add(fileName);
        }
        // Rows already in the grid from earlier uploads are added under their hash with their row
        // filename, which may include a "(n)" suffix.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            return resultMap;
        }
        for (DynamicObject obj : entryEntity) {
            resultMap.computeIfAbsent(obj.getString(PROP_FILE_HASH), k -> new HashSet<>())
                .add(obj.getString("filename"));
        }
        return resultMap;
    }

    /**
     * 验证重复文件
     *
     * @param fileHash 文件hash值
     * @param fileName 文件名称
     * @return 验证结果，false表示失败，true表示成功可导入
     */
    private boolean validateDuplicateFile(String fileHash, String fileName) {
        // A file is refused only when its hash is known and that exact name is among the names
        // recorded for it. Example: if hash H maps to {"a.pdf"}, (H, "a.pdf") is refused, while
        // (H, "b.pdf") and any unknown hash are accepted.
        if (existFileHashNameMap.isEmpty()) {
            return true;
        } else {
            if (existFileHashNameMap.containsKey(fileHash)) {
                Set<String> sameHashFileNames = existFileHashNameMap.get(fileHash);
                return !sameHashFileNames.contains(fileName);
            }
        }
        return true;
    }

    /**
     * 获取文件的hash值
     *
     * @param in 文件流
     * @return 文件hash值
     */
    private String getFileHashByInputStream(InputStream in) {
        String fileHash = "";
        try {
            // sha256Hex gives the lowercase hex SHA-256 of the remaining bytes; the reset then
            // lets later readers start from the beginning. On IOException the error is logged and
            // the initial value is returned.
            fileHash = DigestUtils.sha256Hex(in);
            // 避免其他地方再次读取为空
            in.reset();
        } catch (IOException e) {
            log.error("calculate file hash failed: " + e.getMessage());
        }
        return fileHash;
    }

    /**
     * 设置是否可以开启 ocr 切分
     * 
     * @param entityNumber 实体编码
     */
    private void setEnableOCRVisible(String entityNumber) {
        // The option is shown and ticked only when the split configuration enables OCR and lists
        // at least one file type; otherwise it is hidden and set to false, which is then what
        // enableOcr carries to the job.
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        boolean enableOCR = splitConfig.isEnableOCR();
        List<String> fileTypes = splitConfig.getFileTypes();
        if (enableOCR && fileTypes != null && !fileTypes.isEmpty()) {
            this.getView().setVisible(true, OPTION_ENABLE_OCR);
            this.getModel().setValue(OPTION_ENABLE_OCR, true);
        } else {
            this.getView().setVisible(false, OPTION_ENABLE_OCR);
            this.getModel().setValue(OPTION_ENABLE_OCR, false);
        }
    }
}

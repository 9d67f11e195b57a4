/*
 * Backs the editing form for one knowledge record. A single uploaded attachment is hashed to
 * reject repeats, then parsed. Parsing runs either inline through a DocParser or through a
 * background OCR job whose result returns in closedCallBack. The parsed text lives in
 * inputcontent_tag, is mirrored into the Markdown control, and is cut into rows of segmententity
 * by CommonSplitBuilder or edited row by row in a detail panel. The split-type combo "type", its
 * offered options and the attachment panel's allowed extensions are kept in step through
 * splitTypeExtMap and the attachment's extension. Confirm dialogs and the job callback come back
 * through fixed callback ids, while the page cache carries NEED_SPLIT and oldSplitType between
 * requests.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.KMType;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.newsplitter.CommonSplitBuilder;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.gptas.kmbase.progress.KnlProgressBuilder;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One plugin instance serves as the form plugin and as the listener for upload, before-upload,
 * card-entry row click and search-enter events, all wired up in registerListener.
 */
public class KMTemplateFormPlugin extends AbstractBasePlugIn
        implements UploadListener, BeforeAttachmentUploadListener, RowClickEventListener, SearchEnterListener {

    private static final Logger log = LoggerFactory.getLogger(KMTemplateFormPlugin.class);


    /**
     * Passed as the resource project to every ResManager.loadKDString call, so each localized
     * message is looked up under this one project.
     */
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    /**
     * Key of a custom show parameter read in afterCreateNewData, which is expected to carry an
     * organisation id as a numeric string.
     */
    private static final String USEORG = "useOrg";
    private static final String FIELD_CREATEORG = "org";
    /**
     * Boolean field for per-record OCR parsing. Code that resets it programmatically wraps the
     * write in beginInit/endInit, so that propertyChanged does not open the OCR confirm dialog
     * again.
     */
    private static final String FIELD_ENABLE_OCR = "enableocr";
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    /**
     * Callback id of the confirm shown when the split type changes while an attachment exists,
     * handled in confirmCallBack.
     */
    private static final String CALLBACK_CHANGE_SPLIT_TYPE = "changeSplitType";
    /**
     * Callback id of the confirm shown when enableocr is toggled for a supported attachment;
     * handled in confirmCallBack.
     */
    private static final String CALLBACK_CHANGE_ENABLE_OCR = "changeEnableOcr";

    /**
     * creatway value written to rows added by hand in afterAddRow and to edited rows whose
     * previous creatway was neither "1" nor "3".
     */
    private static final String CHUNK_SELF_BUILD = "2";

    /**
     * Action id given to the OCR job's CloseCallBack; closedCallBack only handles returns carrying
     * this id.
     */
    private static final String CALLBACK_TASK_UPLOAD = "taskUploadFile";
    /**
     * Page cache key of the form's own flag, raised when the knowledge content changes and read in
     * beforeDoOperation to ask the save operation to split again. It is cleared only after a
     * successful save, audit or unaudit, so a successful submit leaves it as it was.
     */
    private static final String NEED_SPLIT = "isNeedSplit";

    /**
     * Maps each split-type value to the file extensions the attachment panel accepts for it. It is
     * filled once in the static block and only read afterwards; lookups of an unknown or null type
     * fall back to the "auto" list.
     */
    private static final Map<String, List<String>> splitTypeExtMap = new HashMap<>(6);

    static {
        // The "auto" list is the union of all the other lists, so with no fixed type every
        // parsable extension is accepted.
        splitTypeExtMap.put("auto", Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "java", "ts"));
        splitTypeExtMap.put("common", Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx"));
        splitTypeExtMap.put("excel", Arrays.asList("xls", "xlsx"));
        splitTypeExtMap.put("qa", Arrays.asList("xls", "xlsx"));
        splitTypeExtMap.put("java", Collections.singletonList("java"));
        splitTypeExtMap.put("kingscript", Collections.singletonList("ts"));
    }

    /**
     * Builds new ComboItem objects on every call, keyed like splitTypeExtMap. Fresh objects matter
     * because updateAvailableSplitType changes their visibility flag. Every value except "auto"
     * comes from the matching KMType name.
     */
    private Map<String, ComboItem> getComboItem() {
        Map<String, ComboItem> comboItemsMap = new HashMap<>(6);
        comboItemsMap.put("auto",
                new ComboItem(
                        new LocaleString(
                                ResManager.loadKDString("自动匹配", "KMTemplateFormPlugin_10", SYSTEM_TYPE, new Object[0])),
                        "auto"));
        comboItemsMap.put("common",
                new ComboItem(
                        new LocaleString(
                                ResManager.loadKDString("通用文件", "KMTemplateFormPlugin_11", SYSTEM_TYPE, new Object[0])),
                        KMType.common.getName()));
        comboItemsMap.put("excel",
                new ComboItem(
                        new LocaleString(
                                ResManager.loadKDString("表格文件", "KMTemplateFormPlugin_12", SYSTEM_TYPE, new Object[0])),
                        KMType.excel.getName()));
        comboItemsMap.put("qa",
                new ComboItem(
                        new LocaleString(
                                ResManager.loadKDString("问答对", "KMTemplateFormPlugin_13", SYSTEM_TYPE, new Object[0])),
                        KMType.qa.getName()));
        comboItemsMap.put("java",
                new ComboItem(
                        new LocaleString(
                                ResManager.loadKDString("JAVA代码", "KMTemplateFormPlugin_14", SYSTEM_TYPE, new Object[0])),
                        KMType.java.getName()));
        comboItemsMap.put("kingscript", new ComboItem(new LocaleString(
                ResManager.loadKDString("KingScript代码", "KMTemplateFormPlugin_15", SYSTEM_TYPE, new Object[0])),
                KMType.kingscript.getName()));
        return comboItemsMap;
    }

    /**
     * 监听事件
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Listener registration happens after the base class has registered its own listeners.
        super.registerListener(e);
        //注册按钮事件
        addClickListeners("reset", "savebtn", "edit", "closerightsplitflex");

        //注册上传组件事件监听
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
        // Upload events arrive in upload/afterUpload/afterRemove, and the before-upload event
        // arrives in beforeAttachmentUpload, which rejects more than one file.
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);

        //注册分块详情分录行单击事件监听
        CardEntry cardEntry = this.getControl("segmententity");
        // Clicks on a segment card row reach entryRowClick, which loads that row into the detail
        // panel.
        cardEntry.addRowClickListener(this);

        //注册Search控件事件
        Search search = (Search)this.getView().getControl("searchap");
        // Pressing enter in the search box reaches search(), which filters segment rows by their
        // text.
        search.addClickListener(this);
        search.addEnterListener(this);

    }

    /**
     * 创建数据绑定前事件
     * 
     * @param e
     */

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取界面模型的实体类型。
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        // The organisation is filled only when the entity has an org field and the caller passed a
        // non-blank useOrg parameter. Long.valueOf throws NumberFormatException when that
        // parameter is not numeric.
        if (properties.containsKey(FIELD_CREATEORG)) {
            String createOrgId = (String)this.getView().getFormShowParameter().getCustomParam(USEORG);
            if (StringUtils.isNotBlank(createOrgId)) {
                // 它根据当前组织 ID 更新当前数据模型所标识 组织的值。
                this.getModel().setValue(FIELD_CREATEORG, Long.valueOf(createOrgId));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // The combo options are narrowed to the attachment's extension first. An empty extension
        // (no attachment) offers all six types.
        updateAvailableSplitType(getAttachmentFileExt());
        //加载文档内容到 markdown
        updateMarkdown();

        //更新附件扩展名规则
        Object splitType = this.getModel().getValue("type");
        // The allowed upload extensions follow the stored split type, for example "excel" limits
        // the panel to xls and xlsx.
        this.updateAttachmentExt(splitType);

        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
        DynamicObjectCollection segmentEntry = this.getModel().getEntryEntity("segmententity");

        //记录数据变更状态
        boolean dataChanged = this.getModel().getDataChanged();
        // Resetting the filter combo to "0" goes through propertyChanged, which clears any
        // creatway filter so every segment row is shown.
        getModel().setValue("filterway", "0");

        if (!segmentEntry.isEmpty()) {
            // 更新分块序列号为行号
            for (DynamicObject segment : segmentEntry) {
                int seq = (int)segment.get("seq");
                // seq is 1-based and row indexes are 0-based, so seq 3 writes segseq on row index
                // 2.
                getModel().setValue("segseq", seq, seq - 1);
            }

            Label segsCountLabel = this.getControl("segscount");
            // The count label uses the full entry size, for example "%d" becomes 12 for twelve
            // rows.
            segsCountLabel.setText(
                    String.format(
                            ResManager.loadKDString("共%d个分块", "KMTemplateFormPlugin_23", SYSTEM_TYPE, new Object[0]),
                            segmentEntry.size()));

            //更新附件面板数据的 visible 属性
            if (CollectionUtils.isNotEmpty(attachmentDatas)) {
                // Only the first attachment's data gets the visible setting. The changed list is
                // then pushed to the client through the client view proxy, which happens only when
                // segments exist.
                Map<String, Object> attachmentData = attachmentDatas.get(0);
                attachmentData.put("visible", "1110");
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setEntryProperty("attachmentpanelap", "data", attachmentDatas);
            }
        }
        this.getModel().setDataChanged(dataChanged);

        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Tab tab = this.getControl("tabap");
        // A show status whose value is 0 opens the markdown tab; any other status opens the
        // segment tab.
        if (0 == operationStatus.getValue()) {
            tab.activeTab("markdownpage");
        } else {
            tab.activeTab("segmentpartpage");
        }

        // Collapses the right-hand detail panel, the same call the closerightsplitflex button
        // makes. Below, the OCR checkbox visibility is applied and the dirty flag is forced to
        // false, overriding the value restored earlier.
        this.changeSplitContainerStatus(SplitDirection.right, true);
        // 控制OCR控件是否显示
        setEnableOCRVisible();
        // 控制面板默认不为脏
        getModel().setDataChanged(false);

    }

    @Override
    public void search(SearchEnterEvent evt) {
        // A blank text clears the filter by sending an empty filter list. Any other text filters
        // segment_tag with a LIKE comparison.
        String searchContent = evt.getText();
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<EntryFilterItemInfo>(1);

        //搜索内容为空时，显示所有内容
        if (StringUtils.isBlank(searchContent)) {
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry("segmententity", entryQueryParam);
            this.getView().updateView("segmententity");
            return;
        } else {
            // For example, entering "tax" keeps only the rows whose segment_tag matches "tax"
            // under the LIKE rule; the next blank search shows every row again.
            filterItems.add(
                    new EntryFilterItemInfo("segment_tag", searchContent, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry("segmententity", entryQueryParam);
            this.getView().updateView("segmententity");
        }

    }

    /**
     * 属性值被改变后触发此事件
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Only the first entry of the change set is read, so a change that touches several rows at
        // once acts on row 0's new value only.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            // A change of split type may re-split at once or ask for confirmation first, depending
            // on whether an attachment exists.
            case "type": {
                //解析分类属性值改变时，分块解析方法更新
                propertyChangedSplitType(e);
                break;
            }
            // Any direct edit of the knowledge text raises NEED_SPLIT. Writes made inside
            // beginInit/endInit do not reach this branch and so do not raise it.
            case "inputcontent_tag": {
                //内容改变时，标记需要重新分割
                getView().getPageCache().put(NEED_SPLIT, "true");
                break;
            }
            case "filterway": {
                // 根据选项筛选 creatway 与选项相等的行
                EntryQueryParam entryQueryParam = new EntryQueryParam();
                List<EntryFilterItemInfo> filterItems = new ArrayList<EntryFilterItemInfo>(1);

                // 如果 filterWay 为 0，展示所有行
                if ("0".equals(newValue)) {
                    entryQueryParam.setFilterItems(filterItems);
                    this.getModel().filterEntry("segmententity", entryQueryParam);
                    this.getView().updateView("segmententity");
                    return;
                } else {
                    filterItems.add(
                            new EntryFilterItemInfo("creatway", newValue, CompareTypeEnum.EQUAL.getId()));
                    entryQueryParam.setFilterItems(filterItems);
                    this.getModel().filterEntry("segmententity", entryQueryParam);
                    this.getView().updateView("segmententity");
                    break;
                }

            }

            case "segcontent_tag": {
                // 自定义属性值改变时，更新计数
                this.getModel().beginInit();
                // Writing the field again inside beginInit/endInit does not fire propertyChanged,
                // so this branch cannot call itself.
                getModel().setValue("segcontent_tag", newValue);

                if (newValue instanceof String) {
                    // The count is the Java string length, for example "abc" shows 3 followed by
                    // the localized suffix. A null or non-string value leaves the label unchanged.
                    Label charCount = this.getControl("charcount");
                    charCount.setText(((String)newValue).length() + ResManager.loadKDString("字符",
                            "KMTemplateFormPlugin_20", SYSTEM_TYPE, new Object[0]));
                }
                this.getModel().endInit();
                // 更新视图
                this.getView().updateView("segcontent");
            }
                break;
            // The new checkbox value is already in the model when this runs. Answering No in the
            // confirm flips it back in confirmCallBack.
            case "enableocr": {
                String entityNumber = this.getModel().getDataEntityType().getName();
                SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
                String fileType = getAttachmentFileExt();
                // With no attachment the OCR setting just takes effect on the next upload, with no
                // prompt.
                if (StringUtils.isBlank(fileType)) {
                    // 没有附件，不提示
                    return;
                }
                List<String> fileTypes = splitConfig.getFileTypes();
                // Prompts only when the attachment's extension is one of the file types configured
                // for OCR on this entity.
                if (KnowledgeUtils.getExtByFileType(fileTypes).contains(fileType)) {
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("将清除现有内容和分块，重新识别文件，请确认。", "", SYSTEM_TYPE,
                                            new Object[0]),
                                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_CHANGE_ENABLE_OCR));
                }
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Before a toolbar save or submit, the markdown text is copied back into inputcontent_tag
        // with its leading fence removed. This runs before beforeDoOperation reads the form.
        if ("bar_save".equals(itemKey) || "bar_submit".equals(itemKey)) {
            //移除开头的```
            this.updateValBeforeSave();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setSkipNoField(true);

    }

    /**
     * 按钮事件
     * 
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            switch (key) {
                case "edit": {
                    // Edit opens the left side of the split container, and closerightsplitflex
                    // collapses the right side again.
                    this.changeSplitContainerStatus(SplitDirection.left, false);
                    break;
                }
                case "closerightsplitflex": {
                    this.changeSplitContainerStatus(SplitDirection.right, true);
                    break;
                }
                case "reset": {
                    // focusrow holds the 1-based seq set by setRow2segDetail, so seq - 1 is the
                    // entry index. Reloading that row discards unsaved edits in the detail panel.
                    int seq = (int)this.getModel().getValue("focusrow");
                    setRow2segDetail(seq - 1);
                    break;
                }
                case "savebtn": {
                    int seq = (int)this.getModel().getValue("focusrow");
                    String editSegmentContent = (String)this.getModel().getValue("segcontent_tag");
                    String formId = this.getView().getFormShowParameter().getFormId();
                    // The chunk size limit comes from the KM config record whose kmformid equals
                    // this form's id, read through the business-data cache.
                    Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("bos_knl_kmconfig",
                            new QFilter[] {new QFilter("kmformid", "=", formId)});
                    Optional<DynamicObject> option = result.values().stream().findFirst();
                    // When no config record matches, the limit stays 0 and any non-empty text is
                    // rejected below.
                    int chunkSize = 0;
                    if (option.isPresent()) {
                        chunkSize = option.get().getInt("chunksize");
                    }
                    // For example, with chunksize 500 a 520-character edit shows a tip quoting 520
                    // and 500 and writes nothing. A null text skips the check and is written.
                    if (null != editSegmentContent && editSegmentContent.length() > chunkSize) {
                        this.getView()
                                .showTipNotification(String.format(
                                        ResManager.loadKDString("输入字符数为%1$d，超过了分块长度%2$d", "KMTemplateformPlugin_22",
                                                SYSTEM_TYPE, new Object[0]),
                                        editSegmentContent.length(), chunkSize));
                        return;
                    }
                    // The edited text goes into the row the detail panel was loaded from.
                    this.getModel().setValue("segment_tag", editSegmentContent, seq - 1);
                    Object creat = this.getModel().getValue("creats");
                    // creats holds the row's creatway as copied in setRow2segDetail. Values "1"
                    // and "3" become "3", and any other value becomes CHUNK_SELF_BUILD.
                    if ("1".equals(creat) || "3".equals(creat)) {
                        this.getModel().setValue("creatway", "3", seq - 1);
                    } else {
                        this.getModel().setValue("creatway", CHUNK_SELF_BUILD, seq - 1);
                    }
                    this.getModel().setValue("segmenttype", "TEXT", seq - 1);
                    this.getView().updateView("segmententity");
                    // 当前是否是分块卡片分录视图
                    boolean exsitCard = this.getView().existView(this.getView().getPageId() + "-segment_card");

                    // A card view opened from this page is found under the page id plus
                    // "-segment_card". Its rows whose segdetailseq equals the edited seq get the
                    // same text.
                    if (exsitCard) {
                        // 获取 KM 模板表单的分块卡片视图
                        IFormView cardView = this.getView().getView(this.getView().getPageId() + "-segment_card");

                        // 如果 segdetailseq 与 seq 相等，对其字段 segment_tag，设置内容为 editSegmentContent
                        // 获取分块卡片分录的数据实体集合
                        DynamicObjectCollection rows = cardView.getModel().getEntryEntity("segmententry");
                        for (DynamicObject row : rows) {
                            int segdetailseq = row.getInt("segdetailseq");
                            if (seq == segdetailseq) {
                                // segment_tag 字段设置为 editSegmentContent
                                cardView.getModel().setValue("segment_tag", editSegmentContent,
                                        row.getInt("seq") - 1);
                            }
                        }
                        cardView.updateView("segmententry");
                        // The card is a separate view, so its changes are sent to the client
                        // explicitly after its entry is refreshed.
                        this.getView().sendFormAction(cardView);
                    }

                    // After a successful edit the detail panel is collapsed before the success
                    // message is shown.
                    this.changeSplitContainerStatus(SplitDirection.right, true);
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("分块更新成功。", "KMTemplateFormPlugin_9",
                                    SYSTEM_TYPE, new Object[0]));
                    break;
                }
                default: {
                }
            }
        }
    }

    private void changeSplitContainerStatus(SplitDirection direction, boolean status) {
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        // direction picks the side of splitcontainerap and status is passed unchanged to
        // changeFlexStatus; the form uses (right, true) to collapse and (left, false) to open.
        splitContainer.changeFlexStatus(direction, status);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("segmententity");
        for (Iterator iterator = dynamicObjects.iterator(); iterator.hasNext();) {
            DynamicObject object = (DynamicObject)iterator.next();
        }
        // After a row is deleted only the segment entry view is redrawn; the remaining rows keep
        // their stored values.
        this.getView().updateView("segmententity");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        // Only rows added to segmententity are tagged. The value is set on the data entity
        // directly, so no propertyChanged event runs for it.
        if ("segmententity".equals(entryName)) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                // Every newly added segment row is marked as built by hand with CHUNK_SELF_BUILD,
                // "2".
                rowDataEntity.getDataEntity().set("creatway", CHUNK_SELF_BUILD);
            }
        }
    }

    /**
     * 获取分录行单击信息并将内容渲染到面板上
     * 
     * @param evt
     */
    public void entryRowClick(RowClickEvent evt) {
        // 清空分块详情内容
        this.getModel().setValue("segcontent_tag", null);
        // Both detail fields are cleared before the clicked row is loaded, so a row with blank
        // text leaves nothing from the previous row.
        this.getModel().setValue("segcontent", null);
        // 跳转新分录
        int row = evt.getRow();
        // The event row is a 0-based index into segmententity, the same index setRow2segDetail
        // expects.
        setRow2segDetail(row);
    }

    /**
     *
     * 将row行上的数据设置到segmentDetail面板上
     * 
     * @param row
     */
    private void setRow2segDetail(int row) {
        // Loads the data entity including its entry rows before segmententity is read.
        this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjects =
                (DynamicObjectCollection)this.getModel().getValue("segmententity");

        // -1 means no row is selected. With no row, or an empty entry, only the detail view is
        // redrawn.
        if (row == -1 || dynamicObjects.isEmpty()) {
            this.getView().updateView("segcontent");
            return;
        }
        // 显示某行的具体内容，获取分录对应的 DynamicObject 实例。
        DynamicObject dyObj = dynamicObjects.get(row);
        // segmentdetail中各字段初始化
        this.getModel().beginInit();
        // The row's seq is kept in focusrow so the reset and save buttons can find the row again.
        int seq = dyObj.getInt("seq");
        this.getModel().setValue("focusrow", seq);
        String segmentTag = dyObj.getString("segment_tag");
        // 将分块内容设置到详情面板
        this.getModel().setValue("segcontent_tag", StringUtils.isBlank(segmentTag) ? null : segmentTag);
        // creats keeps the row's original creatway, which savebtn uses to choose the new creatway.
        this.getModel().setValue("creats", dyObj.get("creatway"));

        Label label = this.getControl("charcount");
        // The label is set directly because these writes happen inside beginInit, which keeps the
        // segcontent_tag branch of propertyChanged from running. A null tag counts as 0
        // characters.
        label.setText((null == segmentTag ? 0 : segmentTag.length()) + ResManager.loadKDString("字符",
                "KMTemplateFormPlugin_20", SYSTEM_TYPE, new Object[0]));
        this.getModel().endInit();
        // 更新视图
        this.getView().updateView("segcontent");

    }

    private void resetSegmentDetail(boolean clearFocusRow) {
        // Clears the detail text and shows a zero character count. When clearFocusRow is true it
        // also sets focusrow to -1 and clears creats, leaving no row selected.
        this.getModel().setValue("segcontent_tag", null);
        Label label = this.getControl("charcount");
        label.setText(0 + ResManager.loadKDString("字符", "KMTemplateFormPlugin_20", SYSTEM_TYPE, new Object[0]));
        if (clearFocusRow) {
            this.getModel().beginInit();
            this.getModel().setValue("focusrow", -1);
            this.getModel().setValue("creats", null);
            this.getModel().endInit();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "save":
            case "submit":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("segmententity");
                // A re-split is requested when the content changed since the last successful save,
                // or when there are no segment rows at all. It is passed as the operation variable
                // isNeedSplit with value "true".
                if ("true".equals(getView().getPageCache().get(NEED_SPLIT)) || entryEntity.isEmpty()) {
                    operate.getOption().setVariableValue("isNeedSplit", "true");
                }
                // 将附件扩展名传入操作参数
                String fileExt = getAttachmentFileExt();
                // fileExt is passed only when an attachment exists, so the operation sees the
                // lower-cased extension of the first attachment.
                if (StringUtils.isNotBlank(fileExt)) {
                    operate.getOption().setVariableValue("fileExt", fileExt);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The markdown is refreshed after every operation, whether or not it succeeded.
        updateMarkdown();
        if ("save".equals(operateKey) || "audit".equals(operateKey)
                || "unaudit".equals(operateKey)) {
            // The operation counts as failed if it reports any error or validation info or is not
            // successful. NEED_SPLIT is then kept, so the next save asks for a split again.
            List<IOperateInfo> errorInfos = args.getOperationResult().getAllErrorOrValidateInfo();
            if (CollectionUtils.isNotEmpty(errorInfos) || !args.getOperationResult().isSuccess()) {
                // 操作失败
                return;
            }
            // 重置重新分割标志
            getView().getPageCache().remove(NEED_SPLIT);
            // 显示进度条组件
            if ("audit".equals(operateKey)) {
                // After an audit a progress page is shown. After a save or unaudit the form is
                // refreshed instead.
                new KnlProgressBuilder().showPage(getView());
            } else {
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvt) {
        String actionId = closedCallBackEvt.getActionId();
        Object returnData = closedCallBackEvt.getReturnData();
        // Only the OCR job's callback is handled, and only when it returns a map.
        if (CALLBACK_TASK_UPLOAD.equals(actionId) && returnData instanceof Map) {
            Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
            if (!returnDataMap.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String)returnDataMap.get("taskinfo");
            // 解析taskinfo
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // 判断任务是否已完成
            if (!taskInfo.isTaskEnd()) {
                return;
            }
            // 解析请求结果
            String data = taskInfo.getData();
            if (StringUtils.isBlank(data)) {
                return;
            }
            // The task's data JSON carries success, content and message. Content is applied only
            // when success equals the string "true" and content is not blank.
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
            Object isSuccess = dataMap.get("success");
            Object content = dataMap.get("content");
            Object message = dataMap.get("message");
            if ("true".equals(isSuccess) && StringUtils.isNotBlank(content)) {
                // 设置文件内容
                getModel().setValue("inputcontent_tag", content.toString());
                // 更新 markdown
                updateMarkdown();

                // 设置解析类型
                updateSpliteType();
                // updateSpliteType has already set the panel extensions from the derived type.
                // This call runs later, so the common list is what stays, and the combo is then
                // narrowed as for a pdf to the common option only.
                updateAttachmentExt(KMType.common.getName());
                updateAvailableSplitType("pdf");
                getView().showSuccessNotification(
                        ResManager.loadKDString("解析完成", "KMTemplateFormPlugin_21", SYSTEM_TYPE, new Object[0]));
            } else if (StringUtils.isNotBlank(message)) {
                getView().showErrorNotification(message.toString());
                // 失败时，清空取自附件的名称
                AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (CollectionUtils.isNotEmpty(attachmentData)) {
                    Map<String, Object> attachmentInfo = attachmentData.get(0);
                    Object name = attachmentInfo.get("name");
                    OrmLocaleValue knlName = (OrmLocaleValue)getModel().getValue("name");
                    // The record name is cleared only when it still equals the attachment's name,
                    // which afterUpload fills in when the name was blank.
                    if (StringUtils.isNotBlank(knlName.getLocaleValue()) && knlName.getLocaleValue().equals(name)) {
                        // 名称为本地附件名称时，清空名称
                        getModel().setValue("name", null);
                    }
                }
                updateAvailableSplitType("");
                updateSpliteType();
                getModel().beginInit();
                // Switching OCR off inside beginInit/endInit keeps propertyChanged from showing
                // the OCR confirm again.
                getModel().setValue(FIELD_ENABLE_OCR, false);
                getModel().endInit();
                getView().updateView(FIELD_ENABLE_OCR);
            }
        }
    }

    /**
     * 上传前限制只能上传一个文件
     *
     * @param evt
     */
    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {
        Object source = evt.getSource();
        if (!(source instanceof AttachmentPanel)) {
            return;
        }
        String controlKey = ((AttachmentPanel)source).getKey();
        // Only uploads to this form's knowledge attachment panel are checked; other panels pass
        // through.
        if (!ATTACHMENT_PANEL.equals(controlKey)) {
            return;
        }

        List<Map<String, Object>> attachInfos = evt.getSourceAttachments();
        if (null != attachInfos && !attachInfos.isEmpty()) {
            // An empty or null list passes. More than one file throws a business exception that
            // stops the upload with its message.
            if (attachInfos.size() > 1) {
                throw new KDBizException(
                        ResManager.loadKDString("知识文件不支持上传多份。", "KMTemplateFormPlugin_0", SYSTEM_TYPE, new Object[0])
                );
            }
        }
    }

    /**
     * 校验上传的文件并解析其内容
     *
     * @param evt 上传事件
     */
    @Override
    public void upload(UploadEvent evt) {
        // 获取上传的附件信息
        Object[] attachmentInfos = evt.getUrls();
        // 如果没有附件，则取消上传
        if (null == attachmentInfos || attachmentInfos.length == 0) {
            // No attachment in the event cancels the upload without a message.
            evt.setCancel(true);
            return;
        }

        // 获取附件信息
        Map<String, Object> fileInfo = (Map<String, Object>)attachmentInfos[0];

        // 检查文件信息是否完整
        if (!fileInfo.containsKey("url") || !fileInfo.containsKey("name")) {
            // Both url and name are needed: url to read the temp file, and name to find the
            // extension.
            evt.setCancel(true);
            evt.setCancelMsg(
                    ResManager.loadKDString("未获取到完整的文件信息，请检查上传文件并重新上传。",
                            "KMTemplateFormPlugin_4", SYSTEM_TYPE, new Object[0]));
            return;
        }

        // 获取文件名
        String fileName = (String)fileInfo.get("name");

        // 检查文件名是否为空
        if (StringUtils.isBlank(fileName) || !fileName.contains(".")) {
            // A name without a dot has no extension, so for example "README" is rejected as an
            // unsupported type.
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadKDString("上传文件类型不支持。",
                    "KMTemplateFormPlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }
        String url = fileInfo.get("url").toString();
        // 计算文件哈希值
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Hashing reads this stream to the end, so parsing below opens a second stream from the
        // cache for the same url rather than reusing this one.
        // If hashing throws, fileHash stays empty: the duplicate check is skipped and an empty
        // hash is stored on the record.
        String fileHash = "";
        // The hash is SHA-256 of the whole temp file, written as lower-case hex.
        try (InputStream inputStream = tempFileCache.getInputStream(url)) {
            fileHash = DigestUtils.sha256Hex(inputStream);
        } catch (IOException e) {
            log.error("calculate file hash failed: {}", e.getMessage());
        }

        // 校验文件是否重复上传
        if (StringUtils.isNotBlank(fileHash) && !validateDuplicateFile(fileHash, fileName)) {
            // validateDuplicateFile returns false only when a record of this form has the same
            // hash and its attachment has the same name ignoring case. In that case the upload is
            // cancelled with the file name in the message.
            evt.setCancel(true);
            evt.setCancelMsg(
                    String.format(ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。",
                            "KMTemplateFormPlugin_24", SYSTEM_TYPE, new Object[0]), fileName));
            return;
        }


        // 存储哈希值到字段
        getModel().setValue("filehash", fileHash);

        // 从文件名中获取文件扩展名
        String type = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String entityNumber = getView().getEntityId();
        // 根据文件类型获取相应的解析器
        DocParser parser = FileParseFactory.getParser(type, entityNumber);

        // 如果解析器为空，则取消上传
        if (null == parser) {
            // A null parser means the extension has no parser registered for this entity, and the
            // upload is rejected as unsupported.
            evt.setCancel(true);
            evt.setCancelMsg(
                    ResManager.loadKDString("上传文件类型不支持。", "KMTemplateFormPlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }

        List<String> fileTypes = KMConfigService.create().getSplitConfig(entityNumber).getFileTypes();

        Object enableOcr = getModel().getValue(FIELD_ENABLE_OCR);
        // With OCR on and a configured file type, parsing is handed to a background job and this
        // method returns without cancelling. The content arrives later in closedCallBack.
        if (Boolean.TRUE.equals(enableOcr) && KnowledgeUtils.getExtByFileType(fileTypes).contains(type)) {
            // 开启高性能 OCR解析，并且是支持的文件类型
            dispatchOcrParseTask(fileName, entityNumber, url);
            return;
        }

        // 重置为非 OCR 解析模式
        getModel().getDataEntity().beginInit();
        // Any other upload is parsed inline, so the OCR checkbox is turned off and the view
        // updated before parsing starts.
        getModel().setValue(FIELD_ENABLE_OCR, false);
        getModel().getDataEntity().endInit();
        getView().updateView(FIELD_ENABLE_OCR);
        parser.setEnableOCR(false);
        try {
            String content = "";
            // 获取分块类型
            Object splitType = this.getModel().getValue("type");
            // A null or "auto" split type is replaced by the one KnowledgeUtils derives from the
            // extension before the parser is set up.
            if (null == splitType || "auto".equals(splitType)) {
                splitType = KnowledgeUtils.getSplitTypeByExtention(type, false);
            }
            parser.setSplitType(splitType.toString());
            // 上传-直接解析
            try (InputStream in = tempFileCache.getInputStream(url)) {
                // A fresh stream is opened here because hashing has already read the first one to
                // its end.
                content = parser.parse(in, url,null);
            }
            String warnMsg = parser.getWarnMsg();
            if (StringUtils.isNotBlank(warnMsg)) {
                // Parser warnings are shown even though parsing succeeded.
                getView().showTipNotification(warnMsg);
            }
            if (StringUtils.isBlank(content)) {
                // Blank parsed content is treated as a failure and ends up in the catch block
                // below.
                throw new KDBizException(
                        ResManager.loadKDString("上传失败，知识内容不能为空。", "KMTemplateFormPlugin_5", SYSTEM_TYPE, new Object[0]));
            }
            // Writing the content through setValue fires propertyChanged, which raises NEED_SPLIT.
            getModel().setValue("inputcontent_tag", content);
        } catch (Exception exp) {
            // Any exception, including a parser error, cancels the upload with the exception's
            // message and is logged.
            evt.setCancel(true);
            evt.setCancelMsg(exp.getMessage());
            log.error(exp.getMessage(), exp);
        }
    }

    /**
     * 上传完成后更新分块类型、名称和 markdown 内容
     * 
     * @param evt
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 校验合法性，触发上传刷新上传文件类型
        if (evt.isCancel() || null == evt.getUrls() || evt.getUrls().length == 0) {
            // A cancelled upload, or one with no files, leaves the combo, type and name unchanged.
            return;
        }
        String fileExt = getAttachmentFileExt();
        // The combo is narrowed to the new file's extension. The stored type is re-derived only
        // when it is null or "auto".
        updateAvailableSplitType(fileExt);
        // 获取分块类型
        Object splitType = this.getModel().getValue("type");
        if (null == splitType || "auto".equals(splitType)) {
            updateSpliteType();
        }

        Map<String, Object> attachmentInfo = (Map<String, Object>)evt.getUrls()[0];
        OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
        // When the name is empty, the record name defaults to the attachment's file name.
        if (attachmentInfo.containsKey("name")
                && (name.isEmpty() || StringUtils.isBlank(name.getLocaleValue()))) {
            // 设置标题默认值为本地附件名称
            getModel().setValue("name", attachmentInfo.get("name"));
        }
        // Shows the content parsed in upload. On the OCR path the content is still the old text
        // until the job returns.
        updateMarkdown();
    }

    /**
     * 上传的附件被移除后触发此事件。
     * 
     * @param evt
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // 删除文件时，刷新分块,默认文件类型为所有
        updateAvailableSplitType("");
        // An empty extension in the call above offers all split types. The resets below run inside
        // init so they raise no property events, NEED_SPLIT included.
        getModel().beginInit();
        // 清空知识内容
        getModel().setValue("inputcontent_tag", "");
        // 清空分块数据
        getModel().deleteEntryData("segmententity");
        // 重置分块类型
        getModel().setValue("type", "auto");
        // Content cleared, segment rows deleted and type set back to "auto"; the whole view is
        // then redrawn once.
        getModel().endInit();
        // 更新前端数据
        getView().updateView();

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CALLBACK_CHANGE_SPLIT_TYPE.equals(callBackId)) {
            // Yes re-parses the attachment with the new type and re-splits the text. No puts back
            // the type saved in the page cache.
            MessageBoxResult result = evt.getResult();
            // 修改分块算法后，弹出窗口提示是否重新分块
            if (MessageBoxResult.Yes.equals(result)) {
                // 重新加载文件内容
                updateAttachmentExt(this.getModel().getValue("type"));
                // reloadAttachmentContent reads the chosen type from the model, so the new type is
                // already in force for this parse.
                String newContent = reloadAttachmentContent();
                // The new text must be in the model before splitContent, because splitContent
                // reads inputcontent_tag.
                getModel().setValue("inputcontent_tag", newContent);
                // 对文件内容进行重新分块
                splitContent();
                // 使选中行更新到面板中
                IFormView parentView = (IFormView)evt.getSource();
                // The confirm's source is taken as the form view, and its segment entry is redrawn
                // before the whole view.
                parentView.updateView("segmententity");
                getView().updateView();
            } else {
                resetSplitType();
            }
        } else if (CALLBACK_CHANGE_ENABLE_OCR.equals(callBackId)) {
            // Yes deletes the segment rows and parses the file again with the new OCR setting. No
            // flips the checkbox back.
            MessageBoxResult result = evt.getResult();
            // 修改是否选择OCR之后触发提示
            if (MessageBoxResult.Yes.equals(result)) {
                // 提示是的时候需要重新识别，
                getModel().deleteEntryData("segmententity");
                String entityNumber = this.getModel().getDataEntityType().getName();
                List<String> fileTypes = KMConfigService.create().getSplitConfig(entityNumber).getFileTypes();
                AttachmentPanel attachmentPanelAp = this.getControl(ATTACHMENT_PANEL);
                List<Map<String, Object>> attachmentDatas = attachmentPanelAp.getAttachmentData();
                // This branch is reached only after propertyChanged found an attachment with a
                // non-blank extension, so the first attachment entry is read directly.
                Map<String, Object> attachmentData = attachmentDatas.get(0);
                String type = getAttachmentFileExt();

                Object enableOcr = getModel().getValue(FIELD_ENABLE_OCR);
                if (Boolean.TRUE.equals(enableOcr) && KnowledgeUtils.getExtByFileType(fileTypes).contains(type)) {
                    // 选择 OCR 模式解析，并且是支持的文件类型
                    dispatchOcrParseTask(attachmentData.getOrDefault("name", "").toString(), entityNumber,
                            attachmentData.getOrDefault("relativeUrl", attachmentData.getOrDefault("url", ""))
                                    .toString());
                } else {
                    // 重新加载文件内容
                    String newContent = reloadAttachmentContent();
                    getModel().setValue("inputcontent_tag", newContent);
                    getView().updateView();
                }
                // The segment count is reset to 0 on both paths, since the rows were deleted
                // above.
                Label segsCountLabel = this.getControl("segscount");
                segsCountLabel.setText(
                        String.format(
                                ResManager.loadKDString("共%d个分块", "KMTemplateFormPlugin_23", SYSTEM_TYPE, new Object[0]),
                                0));
            } else {
                getModel().beginInit();
                // The checkbox is inverted back to its previous value inside init, so no second
                // confirm is shown.
                getModel().setValue(FIELD_ENABLE_OCR, !(Boolean)getModel().getValue(FIELD_ENABLE_OCR));
                getView().updateView(FIELD_ENABLE_OCR);
                getModel().endInit();
            }
        }
    }

    /**
     * 保存前，将分块内容移除开头的```，md格式中，代表代码块初始化
     */
    private void updateValBeforeSave() {
        // Loads the data entity with its entries before the beginInit block that covers all writes
        // below.
        getModel().getDataEntity(true);
        getModel().beginInit();
        Markdown md = (Markdown)this.getView().getControl("markdownap");
        // 获取 markdown 文本
        String sampleText = md.getText();
        // Blank markdown stores empty content and closes the init block before returning, so
        // begin/end stay paired.
        if (StringUtils.isBlank(sampleText)) {
            getModel().setValue("inputcontent_tag", "");
            getModel().endInit();
            return;
        }
        // 去掉开头的空白字符
        String ltrimSample = ltrim(sampleText);
        // This undoes the fence that updateMarkdown adds. "  ```\nabc" gives "abc", "```abc" gives
        // "abc", and "abc" is stored as the original untrimmed text.
        if (ltrimSample.startsWith("```\n")) {
            getModel().setValue("inputcontent_tag", ltrimSample.substring(4));
        } else if (ltrimSample.startsWith("```")) {
            // 如果没有换行直接跟着
            getModel().setValue("inputcontent_tag", ltrimSample.substring(3));
        } else {
            // 文本中没有```，直接填入
            getModel().setValue("inputcontent_tag", sampleText);
        }

        getModel().endInit();
        // These writes happen inside init, so they do not raise NEED_SPLIT.
        getView().updateView("inputcontent_tag");
    }

    /**
     * 更新Markdown屏的内容
     */
    private void updateMarkdown() {
        // The content is shown inside a code fence unless it already starts with one after
        // trimming, for example "hello" becomes "```\nhello".
        String sampleText = (String)getModel().getValue("inputcontent_tag");
        Markdown md = (Markdown)this.getView().getControl("markdownap");
        // 开头不是```时，添加```将内容以markdown形式展示
        if (!sampleText.trim().startsWith("```")) {
            md.setText("```\n" + sampleText);
        } else {
            md.setText(sampleText);
        }
        // 浏览状态下，直接render
        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            // View status always renders a preview. Otherwise the record status "A" gives the
            // editor and any other status gives a preview.
            md.setModelType(Markdown.Preview);
        } else {
            String value = (String)getModel().getValue("status");
            if ("A".equals(value)) {
                // 填写状态下，返回编辑器
                md.setModelType(Markdown.Edit);
            } else {
                // 提交状态下，直接渲染
                md.setModelType(Markdown.Preview);
            }
        }
        this.getView().updateView("markdownap");
    }

    /**
     * 去除字符串开头的空白字符
     *
     * @param value
     * @return
     */
    public String ltrim(String value) {
        int len = value.length();
        int st = 0;

        // Every character with code up to 32 counts as blank, the same rule String.trim uses, so
        // "\t  x" gives "x" and an all-blank string gives "".
        while ((st < len) && (value.charAt(st) <= ' ')) {
            st++;
        }
        return st > 0 ? value.substring(st, len) : value;
    }

    /**
     * 根据分块类型获取允许的文件扩展名，类型未知时使用 auto 对应的扩展名
     *
     * @param type 分块类型
     * @return
     */
    private String getExtendNameByType(String type) {
        // Returns a comma-joined list, for example "excel" gives "xls,xlsx". A blank or unknown
        // type gives the "auto" list.
        if (StringUtils.isBlank(type) || !splitTypeExtMap.containsKey(type)) {
            return String.join(",", splitTypeExtMap.get("auto"));
        }
        return String.join(",", splitTypeExtMap.get(type));
    }

    /**
     * 分隔文本
     */
    private void splitContent() {
        String content = (String)getModel().getValue("inputcontent_tag");
        // Blank content leaves the existing segment rows untouched.
        if (StringUtils.isBlank(content)) {
            // 文件内容为空，不需要切割
            return;
        }
        String entityNumber = this.getView().getFormShowParameter().getFormId();
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(entityNumber);
        String splitType = (String)this.getModel().getValue("type");
        String fileExt = getAttachmentFileExt();
        // A blank or "auto" type becomes the type derived from the attachment's extension, or
        // "common" when there is no attachment.
        if (StringUtils.isBlank(splitType) || "auto".equals(splitType)) {
            if (StringUtils.isNotBlank(fileExt)) {
                splitType = KnowledgeUtils.getSplitTypeByExtention(fileExt, false);
            } else {
                splitType = KMType.common.getName();
            }
        }
        // setType changes the config object returned by KMConfigReader before it is handed to the
        // splitter.
        splitConfig.setType(splitType);

        // 按分块配置产生分块
        List<DynamicObject> entryRows = CommonSplitBuilder.doSplit(splitConfig, content);
        // 更新分块数据
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("segmententity");
        // All current rows are replaced by the new ones, and the entry cache is updated so the
        // model sees the new rows.
        entryEntity.clear();
        entryEntity.addAll(entryRows);
        getModel().updateEntryCache(entryEntity);
    }

    private void propertyChangedSplitType(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        // A change from null, for example the first value set on a new record, needs no re-split
        // or prompt.
        if (null == oldValue) {
            return;
        }

        // 获取markdown控件内容
        Markdown md = (Markdown)this.getView().getControl("markdownap");
        String mdContent = md.getText();
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // Without an attachment the type applies at once. The text is re-split only if the
        // markdown control holds any text.
        if (attachmentData.isEmpty()) {
            // 没有附件时，重新匹配分块类型
            updateAttachmentExt(newValue);
            if (!StringUtils.isBlank(mdContent)) {
                splitContent();
            }
        } else {
            // With an attachment the old type is parked in the page cache so resetSplitType can
            // restore it. The decision is left to the confirm dialog.
            getView().getPageCache().put("oldSplitType", null == oldValue ? "" : oldValue.toString());
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("修改算法后，已有的分块将被清空，文件将重新分块。",
                                    "KMTemplateFormPlugin_8", SYSTEM_TYPE, new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_CHANGE_SPLIT_TYPE));
        }

    }

    /**
     * 重新加载附件文件内容
     * 
     * @return
     */
    private String reloadAttachmentContent() {
        // 获取附件数据
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
        // Reads the first attachment again and parses it with the current split type. It returns
        // "" when there is no attachment, no name or no readable file.
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();

        if (attachmentData.isEmpty()) {
            return "";
        }

        Map<String, Object> attachmentInfo = attachmentData.get(0);
        Object url = attachmentInfo.get("url");
        Object relativeUrl = attachmentInfo.get("relativeUrl");
        Object fileName = attachmentInfo.get("name");
        if (null == fileName) {
            getView()
                    .showTipNotification(ResManager.loadKDString("获取附件文档内容失败，请检查附件并重试。",
                            "KMTemplateFormPlugin_6", SYSTEM_TYPE, new Object[0]));
            return "";
        }
        // The extension is taken as written, without lower-casing, before the parser lookup.
        String fileType = fileName.toString().substring(fileName.toString().lastIndexOf(".") + 1);

        try {

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 获取文件服务
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The file service copy under relativeUrl is read first. The temp cache copy under url
            // is read only when the first is not found.
            InputStream in;
            // 文件服务中的附件优先解析
            if (null != relativeUrl && fileService.exists(relativeUrl.toString())) {
                in = fileService.getInputStream(relativeUrl.toString());
            } else if (null != url && cache.exists(url.toString())) {
                in = cache.getInputStream(url.toString());
            } else {
                getView().showTipNotification(ResManager.loadKDString("未获取到附件文档信息，请检查文件服务。",
                        "KMTemplateFormPlugin_7", SYSTEM_TYPE, new Object[0]));
                return "";
            }

            // 获取文件解析实例
            DocParser parser = FileParseFactory.getParser(fileType, getModel().getDataEntityType().getName());
            // 获取分块类型
            Object splitType = this.getModel().getValue("type");
            // A null or "auto" type leaves the parser's own split type in place.
            if (null != splitType && !"auto".equals(splitType)) {
                parser.setSplitType(splitType.toString());
            }
            return parser.parse(in, url.toString(),null);
        } catch (Exception e) {
            // Any failure restores the previous split type from the page cache and raises a
            // business exception with a generic message.
            log.error(e.toString());
            resetSplitType();
            throw new KDBizException(
                    ResManager.loadKDString("获取附件文档内容失败，请检查附件并重试。", "KMTemplateFormPlugin_6", SYSTEM_TYPE,
                            new Object[0]));
        }

    }

    /**
     * Restores the type parked by propertyChangedSplitType. If nothing was parked, the page cache
     * returns null and the type is set to null.
     */
    private void resetSplitType() {
        // 当修改分块算法为否时，修改算法属性值为之前属性值
        String oldSplitType = getView().getPageCache().get("oldSplitType");
        getModel().beginInit();
        getModel().setValue("type", oldSplitType);
        getModel().endInit();
        getView().updateView("type");
    }

    private void updateSpliteType() {
        // With no attachment the type becomes "auto"; otherwise it is derived from the extension.
        String newSplitType = "auto";
        String fileExt = getAttachmentFileExt();
        if (StringUtils.isNotBlank(fileExt)) {
            newSplitType = KnowledgeUtils.getSplitTypeByExtention(fileExt, false);
        }
        // Set inside init so propertyChangedSplitType does not run again for this change.
        getModel().beginInit();
        getModel().setValue("type", newSplitType);
        getModel().endInit();
        getView().updateView("type");
        // 更新文件后缀名称限制
        updateAttachmentExt(newSplitType);
    }

    /**
     * 编辑附件组件扩展名称
     *
     * @param splitType 分块类型
     */
    private void updateAttachmentExt(Object splitType) {
        // The panel's "ext" metadata is the comma-joined list for the type, for example "qa" gives
        // "xls,xlsx". An unknown or null type uses the "auto" list.
        Map<String, Object> attachmentMeta = new HashMap<>(1);
        attachmentMeta.put("ext",
                String.join(",",
                        splitTypeExtMap.get(null != splitType && (splitTypeExtMap.containsKey(splitType)) ? splitType
                                : "auto")));
        getView().updateControlMetadata(ATTACHMENT_PANEL, attachmentMeta);
        getView().updateView(ATTACHMENT_PANEL);
    }

    private void updateAvailableSplitType(String fileExt) {
        List<ComboItem> availableComboItems = new ArrayList<>(6);
        // Callers pass "" rather than null for no attachment. "" and any extension without a case,
        // such as "doc", fall to the default branch and offer every option.
        switch (fileExt) {
            case "pdf": {
                // The singleton lists are only replaced, never added to, so being immutable does
                // no harm here.
                availableComboItems = Collections.singletonList(getComboItem().get("common"));
                break;
            }
            case "txt":
            // Plain text and docx may hold code, so common, java and kingscript are offered; auto
            // is left out.
            case "docx": {
                availableComboItems.add(getComboItem().get("common"));
                availableComboItems.add(getComboItem().get("java"));
                availableComboItems.add(getComboItem().get("kingscript"));
                break;
            }
            case "xlsx":
            // Spreadsheets offer common, excel and qa.
            case "xls": {
                availableComboItems.add(getComboItem().get("common"));
                availableComboItems.add(getComboItem().get("excel"));
                availableComboItems.add(getComboItem().get("qa"));
                break;
            }
            case "java": {
                availableComboItems = Collections.singletonList(getComboItem().get("java"));
                break;
            }
            case "ts": {
                availableComboItems = Collections.singletonList(getComboItem().get("kingscript"));
                break;
            }
            default: {
                availableComboItems = new ArrayList<>(getComboItem().values());
            }
        }
        // Visibility is copied from the metadata combo items with the same value, so an option
        // hidden in metadata stays hidden. toMap throws if the metadata holds two items with the
        // same value.
        ComboProp type = (ComboProp)this.getModel().getDataEntityType().findProperty("type");
        Map<String, ValueMapItem> map =
                (Map)type.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v));
        availableComboItems.forEach(item -> {
            ValueMapItem valueMapItem = map.get(item.getValue());
            if (valueMapItem != null) {
                item.setItemVisible(valueMapItem.isItemVisible());
            }
        });

        ComboEdit comboEdit = this.getControl("type");
        // Replaces the combo's option list on the client; the stored type value is not changed
        // here.
        comboEdit.setComboItems(availableComboItems);
        getView().updateView("type");
    }

    /**
     * 获取附件的扩展名
     */
    private String getAttachmentFileExt() {
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
        // With no attachment this returns "", which callers take to mean no file.
        if (attachmentDatas.isEmpty()) {
            return "";
        }
        Map<String, Object> attachmentInfo = attachmentDatas.get(0);

        String fileName = attachmentInfo.get("name").toString();
        // The text after the last dot, lower-cased, for example "Data.XLSX" gives "xlsx". A name
        // with no dot is returned whole in lower case.
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Starts a realtime job that runs KMAttachmentUploadTask as the current user and language,
     * passing url and entityNumber as parameters. It runs in the foreground and can be stopped.
     * Its close callback targets this plugin with CALLBACK_TASK_UPLOAD, so the result is applied
     * in closedCallBack.
     */
    private void dispatchOcrParseTask(String fileName, String entityNumber, String url) {
        JobInfo jobInfo = new JobInfo();
        // 应用ID
        jobInfo.setAppId(getView().getFormShowParameter().getAppId());
        // 运行用户
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 实时任务必须设置为REALTIME
        jobInfo.setJobType(JobType.REALTIME);
        // The job name includes the file name; the job number is fixed per entity, while each
        // dispatch gets a new generated id.
        LocaleString jobName = new LocaleString("OCR parse:" + fileName);
        jobInfo.setName(jobName.toString());
        // 自定义任务的编号
        jobInfo.setNumber(entityNumber + "_parseFileJob");
        // 生成任务ID
        jobInfo.setId(ID.genStringId());
        // 是否能强制终止.
        jobInfo.setCanStop(true);
        // 任务实现类
        jobInfo.setTaskClassname("kd.bos.gptas.kmbase.knowledge.KMAttachmentUploadTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        // 设置任务参数，需要传递参数到实际逻辑代码中使用
        Map<String, Object> params = new HashMap<>(3);
        params.put("url", url);
        // 指定存储 markdown的实体
        params.put("entityNumber", entityNumber);
        jobInfo.setParams(params);

        // 设置任务执行结束后的回调事件
        CloseCallBack closeCallBack = new CloseCallBack(
                KMTemplateFormPlugin.class.getName(), CALLBACK_TASK_UPLOAD);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption("任务执行进度");
        // 不能后台运行
        jobFormInfo.setCanBackground(false);
        // 允许强制停止
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * Returns true when the upload is allowed. It is blocked only when some record of this form
     * has the same hash and that record's attachment name equals fileName, ignoring case.
     */
    private boolean validateDuplicateFile(String fileHash, String fileName) {
        String entityNumber = this.getView().getFormShowParameter().getFormId();
        QFilter filter = new QFilter("filehash", "=", fileHash);
        // queryOne returns at most one record, so only one record with this hash is checked.
        DynamicObject knlData = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[] {filter});
        if (null == knlData) {
            return true;
        }
        // 判断是否有附件，
        Object knlId = knlData.getString("id");
        // The attachment is looked up in bos_attachment by bill type and the record id. A record
        // with no attachment lets the file through.
        QFilter attachmentFilter = new QFilter("fbilltype", "=", entityNumber);
        attachmentFilter.and("finterid", "=", knlId);
        DynamicObject attachmentInfo =
                QueryServiceHelper.queryOne("bos_attachment", "fattachmentname", new QFilter[] {attachmentFilter});
        if (null == attachmentInfo) {
            return true;
        }
        // For example, with an existing "a.pdf" of the same bytes, "A.PDF" is rejected but "b.pdf"
        // is allowed.
        return !StringUtils.equalsIgnoreCase(fileName, attachmentInfo.getString("fattachmentname"));
    }

    /**
     * OCR渲染控制
     * 
     */
    private void setEnableOCRVisible() {
        String entityNumber = this.getModel().getDataEntityType().getName();
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        boolean enableOCR = splitConfig.isEnableOCR();
        List<String> fileTypes = splitConfig.getFileTypes();
        String fileExt = getAttachmentFileExt();

        // The OCR checkbox is hidden and forced off when OCR is disabled in config, when no file
        // types are configured, or when the attachment's extension is not among them. The forced
        // value is written inside init so no confirm appears.
        if (!enableOCR) {
            getView().setVisible(false, FIELD_ENABLE_OCR);
            getModel().beginInit();
            getModel().setValue(FIELD_ENABLE_OCR, false);
            getModel().endInit();
            return;
        }
        if (fileTypes == null || fileTypes.isEmpty()) {
            getView().setVisible(false, FIELD_ENABLE_OCR);
            getModel().beginInit();
            getModel().setValue(FIELD_ENABLE_OCR, false);
            getModel().endInit();
            return;
        }
        // With no attachment yet, the checkbox is shown so the user can choose OCR before
        // uploading.
        if (StringUtils.isBlank(fileExt) || KnowledgeUtils.getExtByFileType(fileTypes).contains(fileExt)) {
            getView().setVisible(true, FIELD_ENABLE_OCR);
        } else {
            getView().setVisible(false, FIELD_ENABLE_OCR);
            getModel().beginInit();
            getModel().setValue(FIELD_ENABLE_OCR, false);
            getModel().endInit();
        }
    }
}

/*
 * Compares the segment rows of the selected knowledge repository's records with the chunk ids held
 * in its vector store, showing both in two entry grids. The "check" button runs doCheck, which
 * fills the database grid, pages through the vector store to fill the vector grid, and then reads
 * both grids back to compare their ids. Segments with no vector are coloured light green, and
 * vectors with no segment are coloured red. The red ids are written as a JSON array to the page
 * cache under "toBeRemovedIds". The "clear" button reads that key, deletes those vectors and
 * reruns the check, so "check" must run before "clear" can do anything.
 */
package kd.bos.gptas.kmbase.vectorcheck;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin wired to the repository field "repos", the two grids and the two checkboxes that
 * filter the view.
 */
public class VectorCheckFormPlugin extends AbstractFormPlugin {
	private static final String MODEL_TYPE_KM = "KMModel";

	// 颜色常量
	private static final String COLOR_LIGHT_GREEN = "lightgreen";
	private static final String COLOR_RED = "red";

	// 数据库网格实体标识
	private static final String DB_ENTRY_GRID = "entrydb";
	private static final String DB_ENTRY_ID = "entryid";
	private static final String DB_ENTRY_CONTENT = "entry_content";
	private static final String DB_KNOWLEDGE_ID = "knowledgeid";
	private static final String DB_KNOWLEDGE_BILLNO = "knowledge_billno";
	private static final String DB_KNOWLEDGE_TITLE = "knowledge_title";
	private static final String DB_KNOWLEDGE_STATUS = "knowledge_status";
	private static final String DB_KNOWLEDGE_UPSTATUS = "knowledge_upstatus";

	// 向量网格实体标识
	private static final String VECTOR_ENTRY_GRID = "entryvector";
	private static final String VECTOR_CHUNK_ID = "chunkid";
	private static final String VECTOR_KNOWLEDGE_ID = "chunkknowledgeid";

	// 控制标识
	private static final String ENABLE_DIFFERENCE = "enabledifference";
	private static final String ENABLE_DIRTY_DATA = "enabledirtydata";

	/**
	 * Reset at the start of each check and then replaced by calcDifferences; doClear reads the
	 * page cache, not this field.
	 */
	private Set<Long> toBeAddedIds = new HashSet<>();
	private Set<Long> toBeRemovedIds = new HashSet<>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		setupRepoListener();
		setupButtonListeners();
	}

	private void setupRepoListener() {
		BasedataEdit repo = this.getControl("repos");
		// Before the repository picker opens, it passes modeltype KMModel and hides repositories
		// whose bizappid number is "tpl".
		repo.addBeforeF7SelectListener(evt -> {
			evt.getFormShowParameter().setCustomParam("modeltype", MODEL_TYPE_KM);
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
			evt.setCustomQFilters(qFilters);
		});
	}

	private void setupButtonListeners() {
		// Only "check" and "clear" are acted on in click; the other two keys reach click but match
		// no branch.
		addClickListeners("check", "clear", "btnefresh", "btnnewchat");
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if ("check".equals(btn.getKey())) {
			doCheck();
		} else if ("clear".equals(btn.getKey())) {
			doClear();
		}
	}

	private void doCheck() {
		toBeAddedIds.clear();
		toBeRemovedIds.clear();

		// The entity name is the selected repository's primary key as a string; with no repository
		// selected, the method returns without a message.
		String entityName = getSelectedEntityName();
		if (entityName == null) {
			return;
		}

		List<DynamicObject> dbData = loadDatabaseData(entityName);
		fillDBGrid(dbData);

		// Both grids must be filled before the comparison, because compareAndShowResult reads
		// their rows back from the model.
		Map<String, List<?>> vectorData = loadVectorData(entityName);
		fillVectorGrid(vectorData);

		compareAndShowResult();
	}

	private void doClear() {
		// The key is written by calcDifferences, so a blank value means no check has run on this
		// page yet.
		String toBeRemovedIdStr = this.getPageCache().get("toBeRemovedIds");
		if(StringUtils.isBlank(toBeRemovedIdStr)){
			this.getView().showTipNotification("Please click 'Check' first to detect dirty vectors");
			return;
		}

		List<Long> toBeRemovedIds = JSON.parseArray(toBeRemovedIdStr, Long.class);
		// An empty array is what a check with no orphan vectors stores, and also what a previous
		// clear leaves behind.
		if (CollectionUtils.isEmpty(toBeRemovedIds)) {
			this.getView().showTipNotification("No dirty vectors found");
			return;
		}

		String entityName = getSelectedEntityName();
		if (entityName == null) {
			return;
		}

		// The vector service is chosen by the repository's embedding model, the same one
		// loadVectorData uses to query, so the delete reaches the store that was compared.
		SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityName);
		VectorService vectorService = VectorService.create(splitConfig.getEmbeddingModel());

		// 清理脏数据
		vectorService.delete(entityName, toBeRemovedIds);

		// The key is set to an empty array after deleting; the doCheck below normally rewrites it
		// with fresh results.
		this.getPageCache().put("toBeRemovedIds", JSON.toJSONString(new ArrayList<>(1)));

		// 重新检查以更新视图
		doCheck();
	}

	private String getSelectedEntityName() {
		Object repos = getModel().getValue("repos");
		return repos instanceof DynamicObject ? ((DynamicObject) repos).getPkValue().toString() : null;
	}

	private List<DynamicObject> loadDatabaseData(String entityName) {
		// Loads every record of the entity with no filter, together with its segment entries; each
		// segment later becomes one grid row.
		DynamicObject[] objects = BusinessDataServiceHelper.load(entityName,
				"number,name,segmententity.id,segmententity.segment_tag,id,segmententity.seq,status,uploadstatus", null);
		return Arrays.asList(objects);
	}

	private Map<String, List<?>> loadVectorData(String entityName) {
		SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityName);
		VectorStoreService vectorStore = VectorStoreFactory.create(splitConfig.getEmbeddingModel());
		Map<String, List<?>> result = new HashMap<>();
		// Pages of 100: with 250 vectors the queries return 100, 100 and 50 ids, and the third
		// page, being short, ends the loop at offset 200. With exactly 200, a third query
		// returning no ids ends it.
		int pageSize = 100;
		int offset = 0;
		while (true) {
			Map<String, List<?>> pageData = vectorStore.query(entityName, null, offset, pageSize);
			// Each page's column lists are appended to the matching key, so index i in every
			// column still refers to the same chunk.
			pageData.forEach((key, value) -> {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) result.computeIfAbsent(key, k -> new ArrayList<>());
				list.addAll(value);
			});

			List<?> idList = pageData.get("id");
			// Only the "id" column decides when to stop, and a page without that key also ends the
			// loop.
			if (idList == null || idList.size() < pageSize) {
				break;
			}
			offset += pageSize;
		}
		return result;
	}

	private void fillDBGrid(List<DynamicObject> dynamicObjects) {
		getModel().deleteEntryData(DB_ENTRY_GRID);
		if (dynamicObjects.isEmpty())
			return;

		// Counting segments first allows one batch row creation; every record is assumed to carry
		// a segmententity collection.
		int totalRows = countTotalRows(dynamicObjects);
		getModel().batchCreateNewEntryRow(DB_ENTRY_GRID, totalRows);

		int currentRow = 0;
		for (DynamicObject obj : dynamicObjects) {
			DynamicObjectCollection segments = (DynamicObjectCollection) obj.get("segmententity");
			// The running row index keeps rows contiguous: a record with 3 segments fills rows 0
			// to 2, and the next record with 2 fills rows 3 and 4.
			currentRow = fillDBEntryRows(currentRow, obj, segments);
		}
	}

	private int countTotalRows(List<DynamicObject> dynamicObjects) {
		return dynamicObjects.stream().mapToInt(obj -> ((DynamicObjectCollection) obj.get("segmententity")).size())
				.sum();
	}

	private int fillDBEntryRows(int startRow, DynamicObject knowledge, DynamicObjectCollection segments) {
		int currentRow = startRow;
		for (DynamicObject segment : segments) {
			// The segment primary key is the id matched against vector chunk ids in the
			// comparison.
			getModel().setValue(DB_ENTRY_ID, segment.getPkValue(), currentRow);
			getModel().setValue(DB_ENTRY_CONTENT, segment.getString("segment_tag"), currentRow);
			getModel().setValue(DB_KNOWLEDGE_ID, knowledge.getPkValue(), currentRow);
			getModel().setValue(DB_KNOWLEDGE_BILLNO, knowledge.getString("number"), currentRow);
			getModel().setValue(DB_KNOWLEDGE_TITLE, knowledge.getString("name"), currentRow);
			getModel().setValue(DB_KNOWLEDGE_STATUS, knowledge.getString("status"), currentRow);
			getModel().setValue(DB_KNOWLEDGE_UPSTATUS, knowledge.getString("uploadstatus"), currentRow);
			currentRow++;
		}
		return currentRow;
	}

	private void fillVectorGrid(Map<String, List<?>> vectorData) {
		getModel().deleteEntryData(VECTOR_ENTRY_GRID);
		// "id" and "knowledgeId" are parallel columns, and the knowledge id at index i belongs to
		// chunk i.
		List<Long> ids = (List<Long>) vectorData.get("id");
		List<Long> knowledgeIds = (List<Long>) vectorData.get("knowledgeId");

		if (ids == null || ids.isEmpty())
			return;

		getModel().batchCreateNewEntryRow(VECTOR_ENTRY_GRID, ids.size());
		for (int i = 0; i < ids.size(); i++) {
			getModel().setValue(VECTOR_CHUNK_ID, ids.get(i), i);
			getModel().setValue(VECTOR_KNOWLEDGE_ID, knowledgeIds.get(i), i);
		}
	}

	private void compareAndShowResult() {
		DynamicObjectCollection dbEntries = (DynamicObjectCollection) getModel().getDataEntity(true).get(DB_ENTRY_GRID);
		DynamicObjectCollection vectorEntries = (DynamicObjectCollection) getModel().getDataEntity(true)
				.get(VECTOR_ENTRY_GRID);

		// Maps each id to its grid row index; if an id repeats, the last row wins.
		Map<Long, Integer> dbIds = buildIdRowMapping(dbEntries, DB_ENTRY_ID);
		Map<Long, Integer> vectorIds = buildIdRowMapping(vectorEntries, VECTOR_CHUNK_ID);

		// The sets must be computed before highlighting and filtering, because both use the fields
		// that calcDifferences sets.
		calcDifferences(dbIds, vectorIds);
		highlightDifferences(toBeAddedIds, toBeRemovedIds, dbIds, vectorIds);

		// Only when "enabledifference" is ticked are the grids rebuilt to show just the mismatched
		// rows; otherwise the full grids stay, with their colours.
		boolean showOnlyDifference = (Boolean) getModel().getValue(ENABLE_DIFFERENCE);
		if (showOnlyDifference) {
			updateDifferenceView(dbEntries, vectorEntries, dbIds, vectorIds);
		}
	}

	private Map<Long, Integer> buildIdRowMapping(DynamicObjectCollection entries, String idField) {
		Map<Long, Integer> idMapping = new HashMap<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			idMapping.put(entries.get(i).getLong(idField), i);
		}
		return idMapping;
	}

	private void calcDifferences(Map<Long, Integer> dbIds, Map<Long, Integer> vectorIds) {
		// Set differences by id: database {1,2,3} and vectors {2,3,4} give toBeAdded {1} and
		// toBeRemoved {4}.
		toBeAddedIds = new HashSet<>(dbIds.keySet());
		toBeAddedIds.removeAll(vectorIds.keySet());

		toBeRemovedIds = new HashSet<>(vectorIds.keySet());
		toBeRemovedIds.removeAll(dbIds.keySet());

		// Stored as JSON so that a later "clear" request can recover the ids from the page cache.
		this.getPageCache().put("toBeRemovedIds", JSON.toJSONString(toBeRemovedIds));
	}

	private void highlightDifferences(Set<Long> toBeAdded, Set<Long> toBeRemoved, Map<Long, Integer> dbIds,
                                      Map<Long, Integer> vectorIds) {
		EntryGrid entrydbGrid = this.getControl(DB_ENTRY_GRID);
		EntryGrid entryvectorGrid = this.getControl(VECTOR_ENTRY_GRID);

		// Row indices refer to the full grids as just filled; a filtered view later rebuilds the
		// grids and colours them again.
		int[] toBeAddedRows = toBeAdded.stream().map(dbIds::get).mapToInt(Integer::intValue).toArray();
		entrydbGrid.setRowBackcolor(COLOR_LIGHT_GREEN, toBeAddedRows);

		int[] toBeRemovedRows = toBeRemoved.stream().map(vectorIds::get).mapToInt(Integer::intValue).toArray();
		entryvectorGrid.setRowBackcolor(COLOR_RED, toBeRemovedRows);
	}

	private void updateDifferenceView(DynamicObjectCollection entrydb, DynamicObjectCollection entryvector,
			Map<Long, Integer> dbIds, Map<Long, Integer> vectorIds) {
		// With "enabledirtydata" ticked, the database grid is left empty so that only orphan
		// vectors are shown.
		boolean showDirtyData = (Boolean) this.getModel().getValue(ENABLE_DIRTY_DATA);

		List<DynamicObject> toBeAddedObjects = new ArrayList<>(toBeAddedIds.size());
		// Row objects are gathered by their mapped index before the grid's rows are deleted below.
		for (Long id : toBeAddedIds) {
			toBeAddedObjects.add(entrydb.get(dbIds.get(id)));
		}

		this.getModel().deleteEntryData(DB_ENTRY_GRID);
		if (!showDirtyData && !toBeAddedIds.isEmpty()) {
			updateDbGridWithDifferences(toBeAddedObjects);
		}

		List<DynamicObject> toBeRemovedObjects = new ArrayList<>(toBeRemovedIds.size());
		for (Long id : toBeRemovedIds) {
			toBeRemovedObjects.add(entryvector.get(vectorIds.get(id)));
		}
		getModel().deleteEntryData(VECTOR_ENTRY_GRID);
		if (!toBeRemovedIds.isEmpty()) {
			updateVectorGridWithDifferences(toBeRemovedObjects);
		}
	}

	private void updateDbGridWithDifferences(List<DynamicObject> objects) {
		this.getModel().batchCreateNewEntryRow(DB_ENTRY_GRID, objects.size());
		EntryGrid entrydbGrid = this.getControl(DB_ENTRY_GRID);

		int[] rows = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			DynamicObject obj = objects.get(i);
			// Values are read by the grid's own field keys and copied into new row i, so the
			// rebuilt grid holds only missing-vector segments.
			this.getModel().setValue(DB_ENTRY_ID, obj.get("entryid"), i);
			this.getModel().setValue(DB_ENTRY_CONTENT, obj.get("entry_content"), i);
			this.getModel().setValue(DB_KNOWLEDGE_ID, obj.get("knowledgeid"), i);
			this.getModel().setValue(DB_KNOWLEDGE_BILLNO, obj.get("knowledge_billno"), i);
			this.getModel().setValue(DB_KNOWLEDGE_TITLE, obj.get("knowledge_title"), i);
			this.getModel().setValue(DB_KNOWLEDGE_STATUS, obj.get("knowledge_status"), i);
			this.getModel().setValue(DB_KNOWLEDGE_UPSTATUS, obj.get("knowledge_upstatus"), i);
			rows[i] = i;
		}

		// Every rebuilt row is a difference, so the whole grid is coloured.
		if (rows.length > 0) {
			entrydbGrid.setRowBackcolor(COLOR_LIGHT_GREEN, rows);
		}
	}

	private void updateVectorGridWithDifferences(List<DynamicObject> objects) {
		// Same rebuild as for the database grid: each kept orphan vector becomes row i, and every
		// row is coloured red.
		getModel().batchCreateNewEntryRow(VECTOR_ENTRY_GRID, objects.size());
		EntryGrid entryvectorGrid = this.getControl(VECTOR_ENTRY_GRID);

		int[] rows = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			DynamicObject obj = objects.get(i);
			this.getModel().setValue(VECTOR_CHUNK_ID, obj.get("chunkid"), i);
			this.getModel().setValue(VECTOR_KNOWLEDGE_ID, obj.get("chunkknowledgeid"), i);
			rows[i] = i;
		}

		if (rows.length > 0) {
			entryvectorGrid.setRowBackcolor(COLOR_RED, rows);
		}
	}
}

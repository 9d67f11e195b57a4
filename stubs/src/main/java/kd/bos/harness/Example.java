// Stand-in for the host platform: the example run; it plays the host's part and prints what the plug-ins did.
package kd.bos.harness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.kmbase.common.KMConfigWriter;
import kd.bos.gptas.kmbase.service.RetrievalServiceImpl;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class Example {

    private static final String ENTITY = "knl_demo";

    public static void main(String[] args) throws IOException {
        // The host's part: a fresh request context and the services it hands the plug-ins.
        Host.start();

        KMConfigWriter.save(ENTITY, EmbeddingModel.BAIDU_EMBEDDING_V1, null, Collections.emptyMap());

        ListView list = Host.openList(ENTITY);
        ((TreeView) list.getControl("treeview")).focusNode("1001", "1000");
        importFiles(list, "importknl", "btn_upload", "posting.txt", ("Posting a voucher updates the account balances.\n\n"
                + "Only audited vouchers can be posted; unaudit a voucher before you change it.").getBytes(StandardCharsets.UTF_8));
        importFiles(list, "importqa", "btn_upload_qa", "faq.xlsx", questions());

        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY, "id", new QFilter[0]);
        Object[] ids = records.stream().map(r -> r.get("id")).toArray();
        list.setSelectedRows(ids);
        list.invokeOperation("audit");
        Host.await();

        for (Object id : ids) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            System.out.printf("record %s  type=%s  segments=%d  uploadstatus=%s%n", record.getString("name"),
                    record.getString("type"), record.getDynamicObjectCollection("segmententity").size(), record.getString("uploadstatus"));
        }
        String question = "How do I post a voucher?";
        Map<String, Object> result = new RetrievalServiceImpl().retrieval("{\"query\":\"" + question + "\",\"entityIds\":[\"" + ENTITY
                + "\"],\"searchType\":\"vector\",\"topK\":3}");
        System.out.println("retrieval for \"" + question + "\":");
        System.out.println(JSON.toJSONString(result, true));
    }

    private static void importFiles(ListView list, String item, String button, String name, byte[] content) {
        Host.itemClick(list, item);
        FormView form = list.getShownView("import_knowledge");
        Host.upload(form, button, Collections.singletonMap(name, content));
        Host.click(form, "btnok");
        Host.await();
        List<String> told = list.getTold("success");
        System.out.println(name + ": " + (told.isEmpty() ? list.getTold("message") : told.get(told.size() - 1)));
    }

    private static byte[] questions() throws IOException {
        String[][] cells = {{"Question", "Answer"}, {"How do I post a voucher?", "Audit it, then post it from the voucher list."},
                {"Can I change a posted voucher?", "No, unpost and unaudit it first."}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(cells[i][0]);
                row.createCell(1).setCellValue(cells[i][1]);
            }
            workbook.write(out);
        }
        return out.toByteArray();
    }
}

/*
 * Base class for document parsers. The constructor reads a per-tenant property to set OCR mode.
 * parse then either sends the file's url to the OCR service or passes the stream to the subclass's
 * parseText.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.service.OCRService;
import kd.bos.gptas.utils.SystemPropertyUtils;

public abstract class AbstractParser implements DocParser {
    private static final String SYSTEM_TYPE = "bos-gptas-km";

    protected boolean enableOcr = false;

    public AbstractParser() {
        String tenantId = RequestContext.get().getTenantId();
        // Only the exact property value "true" turns OCR on. Any other value, including a missing
        // one, leaves it off.
        enableOcr = "true".equals(SystemPropertyUtils.getProptyByTenant("bos.gptas.parser.enableOcr", tenantId));
    }

    @Override
    public void setEnableOCR(boolean enableOcr) {
        this.enableOcr = enableOcr;
    }

    public boolean isEnableOCR() {
        return enableOcr;
    }

    @Override
    public String parse(InputStream in, String url, ParseListener listener) throws IOException {
        // In OCR mode the stream is not read and only the url is sent. If the service is
        // unavailable, a business error is raised instead of falling back to parseText.
        if (enableOcr) {
            OCRService ocrService = OCRService.create();
            if (ocrService.checkOCRAvailable()) {
                return ocrService.ocrParse(url, listener);
            }
            throw new KDBizException(ResManager.loadKDString("未配置OCR服务，请联系管理员配置。", "AbstractParser_0", SYSTEM_TYPE));
        }
        return parseText(in);
    }

    public abstract String parseText(InputStream in) throws IOException;
}

/*
 * Splits a stored PDF or Word file into several files and uploads each part to the attachment file
 * service. create opens the url and sniffs the leading bytes to pick a subclass. split calls the
 * subclass's doSplit, uploads the parts and returns their urls, falling back to the original url
 * when there is nothing to split or an upload fails. close deletes the parts recorded by split, so
 * it belongs after the caller is done with those urls.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DocumentSplitter {
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    private static final Logger log = LoggerFactory.getLogger(DocumentSplitter.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Pages per part, at least 1, exposed to subclasses through getSplitPages.
     */
    private final int splitPages;
    private final String url;
    /**
     * Urls of uploaded parts, which close deletes.
     */
    private final List<String> splitUrls = new ArrayList<>(16);
    private final PushbackInputStream inputStream;
    public DocumentSplitter(String url, PushbackInputStream pushbackInputStream, final int splitPages) {
        this.url = url;
        this.inputStream = pushbackInputStream;
        if (splitPages < 1) {
            throw new IllegalArgumentException();
        }
        this.splitPages = splitPages;
    }

    /**
     * The file service is tried before the temp file cache. A url found in neither gives null,
     * which create turns into a null splitter. The 8-byte pushback buffer matches the longest
     * header the detectors peek at.
     */
    private static PushbackInputStream getInputStream(String url) {
        if (fileService.exists(url)) {
            return new PushbackInputStream(fileService.getInputStream(url), 8);
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (tempFileCache.exists(url)) {
            return new PushbackInputStream(tempFileCache.getInputStream(url), 8);
        }
        return null;
    }

    public List<String> split() {
        try {
            if (inputStream == null) {
                // A splitter without a stream, or a document that yields at most one part, keeps
                // the original url, so a normal return is never an empty list.
                return Collections.singletonList(url);
            }
            List<InputStream> list = doSplit(inputStream);
            if (list.size() <= 1) {
                return Collections.singletonList(url);
            }
            List<String> result = new ArrayList<>(list.size());
            for(InputStream inputStreamSplit: list) {
                // Part names combine a random UUID with the part's index (0, 1, 2 for three
                // parts), so names differ between parts and between runs.
                String uuid = UUID.randomUUID().toString();
                String newUrl = uploadAttachmentFile("DocuemtSplitter_" + uuid + "_" + result.size() + "."+ getFileType(), getFileType(), inputStreamSplit);
                if (newUrl.isEmpty()) {
                    // An empty url is how uploadAttachmentFile reports a failed upload.
                    return Collections.singletonList(url);
                }
                result.add(newUrl);
                // Each part is kept as soon as it is uploaded, so close() also deletes the parts
                // of a split whose later upload failed.
                splitUrls.add(newUrl);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract List<InputStream> doSplit(PushbackInputStream inputStream)  throws Exception ;

    protected abstract String getFileType();

    /**
     * Builds rootPath/tenant/account/yyyyMMdd/fileName with rootPath normalised to a leading slash
     * and no trailing slash. For example, "att/" becomes "/att", and the default "/" becomes "",
     * giving "/tenantId/accountId/yyyyMMdd/fileName".
     */
    private static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        // A missing context, tenant or account stops the upload with a business error rather than
        // building a partial path.
        if (null == requestContext) {
            throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。", "ImportKnowledgeTask_15", SYSTEM_TYPE));
        }
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到租户ID。", "ImportKnowledgeTask_16", SYSTEM_TYPE));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到数据中心ID。", "ImportKnowledgeTask_17", SYSTEM_TYPE));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());

        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }

    protected String uploadAttachmentFile(String fileName, String fileType, InputStream in) throws IOException {
        String uploadPath = getKnlFileUploadPath(fileName);
        FileItem fileItem = new FileItem(fileName, uploadPath, in);
        uploadPath = fileService.upload(fileItem);
        // A blank path from the file service is logged and returned as "" instead of an exception,
        // and split checks for that.
        if (StringUtils.isBlank(uploadPath)) {
            String message = fileName + "：" + ResManager.loadKDString("文件上传失败，请检查文件服务后重试。", "ImportKnowledgeTask_8", SYSTEM_TYPE);
            log.error(message);
            return "";
        }
        // Rewinds the part stream after upload; for a ByteArrayInputStream with no mark set, this
        // returns to its first byte.
        in.reset();
        return uploadPath;
    }

    static class MyByteArrayOutputStream extends  ByteArrayOutputStream {
        /**
         * Reads the bytes written so far straight from the internal buffer, without copying them.
         */
        public InputStream newInputStream() {
            return new ByteArrayInputStream(buf, 0,  count);
        }
    }

    public void close() {
        for(String splitUrl: splitUrls) {
            fileService.delete(splitUrl);
        }
    }

    public String getUrl() {
        return url;
    }

    public int getSplitPages() {
        return splitPages;
    }

    /**
     * Each probe unreads what it read, so every later probe and doSplit see the stream from its
     * first byte. A stream matching no header is closed here and null is returned.
     */
    public static DocumentSplitter create(String url, int splitPages) throws IOException {
        PushbackInputStream inputStream = getInputStream(url);
        if (inputStream == null) {
            return null;
        }
        if (isPDF(inputStream)) {
            return new PDFDocumentSplitter(url, inputStream, splitPages);
        }
        if (isDocHeader(inputStream)) {
            return new WordDocumentSplitter(url, inputStream, splitPages);
        }
        if (isDocxHeader(inputStream)) {
            return new WordDocumentSplitter(url, inputStream, splitPages);
        }
        inputStream.close();
        return null;
    }

    /**
     * Checks a two-byte signature at the start of the stream and pushes the bytes back in every
     * case.
     */
    private static boolean isDocxHeader(PushbackInputStream inputStream  ) throws IOException {
        byte[] header = new byte[2];
        int bytesRead = IOUtils.read(inputStream, header);
        if (bytesRead != header.length) {
            inputStream.unread(header, 0, bytesRead);
            return false;
        }
        inputStream.unread(header);
        return  header[0] == (byte) 0x50 && header[1] == (byte) 0x4B;
    }

    /**
     * Uses the same peek-and-unread pattern with an eight-byte signature, the most the pushback
     * buffer holds.
     */
    private static boolean isDocHeader(PushbackInputStream inputStream  ) throws IOException {
        byte[] header = new byte[8];
        int bytesRead = IOUtils.read(inputStream, header);
        if (bytesRead != header.length) {
            inputStream.unread(header, 0, bytesRead);
            return false;
        }
        inputStream.unread(header);
        return     (header[0] == (byte) 0xD0 && header[1] == (byte) 0xCF &&
                header[2] == (byte) 0x11 && header[3] == (byte) 0xE0 &&
                header[4] == (byte) 0xA1 && header[5] == (byte) 0xB1 &&
                header[6] == (byte) 0x1A && header[7] == (byte) 0xE1);
    }

    private static boolean isPDF(PushbackInputStream inputStream   ) throws IOException {
        byte[] header = new byte[4];
        int bytesRead = IOUtils.read(inputStream, header);
        // A file shorter than the header unreads what it read and reports no match.
        if (bytesRead != header.length) {
            inputStream.unread(header, 0, bytesRead);
            return false;
        }
        inputStream.unread(header);
        // The four bytes are decoded with the platform charset and compared with "%PDF".
        return new String(header).equals("%PDF");
    }


}

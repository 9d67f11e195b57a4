/*
 * Runs OCR on a document that may first be split into several files. Each part is parsed in turn
 * with OCRServiceImpl, and the texts are joined in part order with no separator. A SplitListener
 * sits between the caller's listener and each part's parse, adding a part counter to progress
 * messages and passing stop requests through. Any failure is rethrown as a KDBizException with
 * code 1001, and the splitter is closed in every case.
 */
package kd.bos.gptas.kmbase.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.DocumentSplitter;

public class OCRServiceSplitImpl implements OCRService {

	private static final String SYSTEM_TYPE = "bos-gptas-km";

	private OCRService ocrService = new OCRServiceImpl();

	@Override
	public String ocrParse(String url, ParseListener listener) {
		DocumentSplitter documentSplitter = null;
		try {
			List<String> listURls;
			// When create returns null, the original URL is parsed as a single part.
			documentSplitter = DocumentSplitter.create(url, 200);
			if (documentSplitter != null) {
				listURls = documentSplitter.split();
			} else {
				listURls = Collections.singletonList(url);
			}

			String msg;
			// The part count is announced only when there is more than one part, and only if a
			// listener was given.
			if (listURls.size() > 1) {
				msg = String.format(
						ResManager.loadKDString("文件已拆分，共%s份。", "OCRServiceSplitImpl_0", SYSTEM_TYPE),
						listURls.size());
				if (listener != null) {
					listener.updateProgress(msg);
				}
			} else {
				msg = "";
			}
			// With a single part the prefix stays empty, so progress passes through unchanged.
			// With several parts, setPrefix below replaces this initial message before the first
			// part runs.
			SplitListener splitListener = new SplitListener(listener, msg);
			int i = 1;
			StringBuilder sb = new StringBuilder(16);

			for (String partUrl : listURls) {
				if (listURls.size() > 1) {
					splitListener.setPrefix(String.format(
							ResManager.loadKDString("正在处理%1$s/%2$s：", "OCRServiceSplitImpl_2", SYSTEM_TYPE), i,
							listURls.size()));
				}
				// A stop or failure in any part throws, so the text of earlier parts is dropped
				// and nothing partial is returned.
				sb.append(ocrService.ocrParse(partUrl, splitListener));
				i++;
			}

			return sb.toString();
		} catch (Exception e) {
			// The original exception, including a stop raised inside a part, is kept as the cause.
			throw new KDBizException(e, new ErrorCode("1001", e.getMessage()));
		} finally {
			// The split parts are removed whether the parse ends, fails or is stopped.
			if (documentSplitter != null) {
				documentSplitter.close();
			}
		}

	}

	@Override
	public boolean checkOCRAvailable() {
		return ocrService.checkOCRAvailable();
	}

	/**
	 * With no inner listener, getStop is always false and progress is dropped. This lets
	 * OCRServiceImpl, which calls its listener without null checks, run even when the caller
	 * passed null.
	 */
	static class SplitListener implements ParseListener {
		private ParseListener parseListener;

		public SplitListener(ParseListener parseListener, String prefix) {
			this.parseListener = parseListener;
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * Field initializers run before the constructor body, so the prefix passed to the
		 * constructor replaces this empty default.
		 */
		private String prefix = "";

		@Override
		public boolean getStop() {
			return parseListener == null ? false : parseListener.getStop();
		}

		@Override
		public void updateProgress(String progress) {
			if (parseListener == null) {
				return;
			}
			parseListener.updateProgress(prefix + progress);
		}
	}
}

/*
 * Callback through which a render task tells its requester that a page's low image was saved.
 */
package it.taldalor.flipper.download;

import it.valvatec.rest.model.timone.Page;

public interface IRendererEvents {
	public void PDFCompleted (Page page);
}

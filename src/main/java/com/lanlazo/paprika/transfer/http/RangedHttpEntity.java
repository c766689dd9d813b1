/*
 * Apache entity whose declared length is a fixed byte range, whatever the content producer writes.
 */
package com.lanlazo.paprika.transfer.http;

import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

public class RangedHttpEntity extends EntityTemplate {

	public final long rangeEnd;
	public final long rangeStart;

	/**
	 * The end comes before the start in this parameter list.
	 */
	public RangedHttpEntity(HttpTransferServer.ServerRequestHandler session, ContentProducer contentproducer, long rangeEnd, long rangeStart) {
		super(contentproducer);
		this.rangeEnd = rangeEnd;
		this.rangeStart = rangeStart;
	}

	@Override
	public long getContentLength() {
		// A start of 100 and an end of 1000 declare 900 bytes.
		return rangeEnd - rangeStart;
	}
}

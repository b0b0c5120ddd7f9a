/*
 * Streams a proxied response to the client while it is still being read from the target, over a
 * body buffer guarded by the exchange's lock. generateResponse builds the outgoing head from the
 * target's response. produceContent then drains the buffer each time the client side can take
 * output. It pauses client output when the buffer is empty and asks the target side for more input
 * once room frees up.
 */
package com.rensarix.http.async.producer;

import com.rensarix.proxy.async.Exchange;
import com.rensarix.proxy.async.handler.ProxyRequestHandler;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.HttpAsyncResponseProducer;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Sends the target's response of an exchange on to the client: its status and end-to-end headers,
 * then the body bytes as they arrive in the exchange's body buffer. The framing (Content-Length or
 * chunked) follows from the response entity.
 */
public class ResponseProducer implements HttpAsyncResponseProducer {
    private final Exchange exchange;

    public ResponseProducer(Exchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public HttpResponse generateResponse() {
        synchronized (exchange.getLock()) {
            HttpResponse response = exchange.getResponse();
            BasicHttpResponse outgoing = new BasicHttpResponse(response.getStatusLine());
            ProxyRequestHandler.copyHeaders(response, outgoing);
            // The entity is passed on unchanged, so its length or chunked flag decides the
            // framing. The bytes themselves are written by produceContent from the exchange's
            // buffer.
            outgoing.setEntity(response.getEntity());
            return outgoing;
        }
    }

    @Override
    public void produceContent(ContentEncoder encoder, IOControl ioctrl) throws IOException {
        synchronized (exchange.getLock()) {
            exchange.setClientIOControl(ioctrl);
            ByteBuffer buf = exchange.getBody();
            // flip switches the fill-mode buffer to read mode for the encoder, and compact moves
            // the unwritten rest to the front, back in fill mode. For example, 10 KiB pending in a
            // 16 KiB buffer with 4 KiB accepted leaves 6 KiB at the front and 10 KiB free.
            buf.flip();
            encoder.write(buf);
            buf.compact();
            // room again: let the target send more
            if (buf.hasRemaining() && !exchange.isResponseReceived() && exchange.getOriginIOControl() != null) {
                exchange.getOriginIOControl().requestInput();
            }
            // The buffer is empty. If the target is done the body ends here; otherwise output is
            // suspended so this method is not called again with nothing to write.
            if (buf.position() == 0) {
                if (exchange.isResponseReceived()) {
                    encoder.complete();
                } else {
                    ioctrl.suspendOutput();
                }
            }
        }
    }

    @Override
    public void responseCompleted(HttpContext context) {
    }

    @Override
    public void failed(Exception ex) {
        synchronized (exchange.getLock()) {
            // A client-side failure abandons the outgoing request. stop cancels its future and
            // shuts down the target side while that response is still incomplete.
            exchange.getConnection().stop();
        }
    }

    @Override
    public void close() {
    }
}

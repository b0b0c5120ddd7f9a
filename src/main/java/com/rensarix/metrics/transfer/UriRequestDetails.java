package com.rensarix.metrics.transfer;

import com.rensarix.utils.b.HtmlTag;

import org.apache.http.StatusLine;

import java.io.Serializable;
import java.util.Date;

/**
 * Records one HTTP request: its connection id, start and end times in milliseconds, a running byte
 * count, the response status line and the user agent. From these it derives throughput and elapsed
 * time. A value of -1 marks a start or end time that is not set, and an unset end time means the
 * request is still pending, so the derived values use the current clock. When the status line
 * reports a code from 400 to 600, the byte count, both rates and the elapsed time read as zero,
 * while toString and toHtmlRow still show the raw counter.
 */
public final class UriRequestDetails implements Serializable {
  private final int connectionId;
  /**
   * -1 means the start is unknown, and then both rate methods return zero.
   */
  private long startTime;
  /**
   * -1 means pending; the derived values then measure up to the current time.
   */
  private long endTime;
  private long bytesTransferred;
  private StatusLine response;
  private String userAgent;
  /**
   * Starts at -1 and is kept apart from the status line's own code; isErrorResponse reads only the
   * status line.
   */
  private int statusCode;
  
  public final void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public final int getStatusCode() {
    return statusCode;
  }

  /**
   * @return the userAgent
   */
  public final String getUserAgent() {
    return userAgent;
  }

  /**
   * @param userAgent the userAgent to set
   */
  public final void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  /**
   * @return the startTime
   */
  public final long getStartTime() {
    return startTime;
  }

  /**
   * @return the endTime
   */
  public final long getEndTime() {
    return endTime;
  }

  /**
   * @param endTime the endTime to set
   */
  public final void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  /**
   * @return the bytesTransferred
   */
  public final long getBytesTransferred() {
    // Reports zero for error responses, although addBytesTransferred keeps adding to the stored
    // counter.
    if(isErrorResponse()) {
      return 0L;
    }
    
    return bytesTransferred;
  }

  /**
   * @param bytesTransferred the bytesTransferred to add
   */
  public final void addBytesTransferred(long bytesTransferred) {
    this.bytesTransferred += bytesTransferred;
  }
  
  public final double getBytesPerSecond() {
    if(startTime == -1L || isErrorResponse()) {
      return 0.0D;
    }
      
    long endTimestamp = endTime == -1L ? System.currentTimeMillis() : endTime;
    // Example: 500000 bytes with start 1000 and end 3000 gives 2.0 seconds and 250000.0 bytes per
    // second; if end equals start, the division by 0.0 yields Infinity, or NaN when no bytes were
    // counted.
    return (double)bytesTransferred / ((endTimestamp - startTime) / 1000.0D);
  }
  
  public final int getBitsPerSecond() {
    if(startTime == -1L || isErrorResponse()) {
      return 0;
    }
    
    long endTimestamp = endTime == -1L ? System.currentTimeMillis() : endTime;
    // Shifting left by 3 multiplies bytes by 8, so the example above gives 2000000 bits per
    // second; the narrowing cast caps very large results, and Infinity, at Integer.MAX_VALUE, and
    // turns NaN into 0.
    return (int)((double)(bytesTransferred << 3) / ((endTimestamp - startTime) / 1000.0D));
  }
  
  public UriRequestDetails(int connectionId, long startTimestamp) 
  {
    // Both times start at -1 before the timestamp argument is stored, so passing -1 leaves the
    // start unknown.
    startTime = -1L;
    endTime = -1L;
    bytesTransferred = 0L;
    statusCode = -1;
    this.connectionId = connectionId;
    startTime = startTimestamp;
  }

  public final void setResponse(StatusLine httpEntity) {
    response = httpEntity;
  }

  public final StatusLine getResponse() {
    return response;
  }
  
  public final boolean isErrorResponse() {
    // A response counts as an error only when it is set and its status code lies from 400 to 600
    // inclusive.
    return response != null && (response.getStatusCode() >= 400 && response.getStatusCode() <= 600);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    // The rate comes from getBytesPerSecond, so it is 0 for error responses while the raw byte
    // count is still printed.
    sb.append("URIRequestDetails{")
      .append("_connectionId=").append(connectionId)
      .append(", _requestingUserAgent=").append(userAgent)
      .append(", _startTimestamp=").append(new Date(startTime).toString())
      .append(", _endTimestamp=").append(endTime == -1L ? "pending" : new Date(endTime).toString())
      .append(", _bytesTransferred=").append(bytesTransferred)
      .append(", _httpResponse=").append(response)
      .append(", bytesPerSecond=").append(getBytesPerSecond())
      .append("Bps}");
    
    return sb.toString();
  }
  
  public final HtmlTag toHtmlRow() {
    // Builds one table row of seven cells in the same order as toString, with "pending" for an
    // unset end time.
    return new HtmlTag("tr").appendChildren(new HtmlTag[] {
        (new HtmlTag("td")).setContent(String.valueOf(connectionId)),
        (new HtmlTag("td")).setContent(userAgent),
        (new HtmlTag("td")).setContent(new Date(startTime).toString()),
        (new HtmlTag("td")).setContent(endTime == -1L ? "pending" : new Date(endTime).toString()),
        (new HtmlTag("td")).setContent(String.valueOf(bytesTransferred)),
        (new HtmlTag("td")).setContent((new StringBuilder()).append(getBytesPerSecond()).append("Bps").toString()),
        (new HtmlTag("td")).setContent(String.valueOf(response))
    });
  }

  public final int getElapsedMs() {
    if(isErrorResponse()) {
      return 0;
    }
    
    long endTimestamp = endTime == -1L ? System.currentTimeMillis() : endTime;
    // Narrowing the long difference to int keeps only its low 32 bits, so spans longer than about
    // 24.8 days wrap around.
    int elapsed = (int)(endTimestamp - startTime);
    return elapsed;
  }
}

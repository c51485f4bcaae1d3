/*
 * Stand-in for ExoPlayer's OkHttp extension (extension-okhttp), which no registry serves: a small
 * working HTTP data source over OkHttp, with the members the project calls.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

  public static final class Factory implements HttpDataSource.Factory {
    private final Call.Factory callFactory;
    private final Map<String, String> defaultRequestProperties = new HashMap<>();

    public Factory(Call.Factory callFactory) {
      this.callFactory = callFactory;
    }

    @Override
    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clear();
      this.defaultRequestProperties.putAll(defaultRequestProperties);
      return this;
    }

    @Override
    public OkHttpDataSource createDataSource() {
      return new OkHttpDataSource(callFactory, defaultRequestProperties);
    }
  }

  private final Call.Factory callFactory;
  private final Map<String, String> requestProperties;
  @Nullable private DataSpec dataSpec;
  @Nullable private Response response;
  @Nullable private InputStream stream;
  private long bytesToRead;
  private long bytesRead;

  private OkHttpDataSource(Call.Factory callFactory, Map<String, String> defaultRequestProperties) {
    super(true);
    this.callFactory = callFactory;
    this.requestProperties = new HashMap<>(defaultRequestProperties);
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = 0;
    transferInitializing(dataSpec);
    // No Accept-Encoding header is set here, so OkHttp may ask for gzip and report an unknown
    // length. The real source asks for identity unless the spec allows gzip.
    Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
    for (Map.Entry<String, String> header : requestProperties.entrySet()) {
      request.header(header.getKey(), header.getValue());
    }
    for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
      request.header(header.getKey(), header.getValue());
    }
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      String range = "bytes=" + dataSpec.position + "-"
          + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1));
      request.header("Range", range);
    }
    RequestBody body = dataSpec.httpBody != null ? RequestBody.create(dataSpec.httpBody) : null;
    if (body == null && dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
      body = RequestBody.create(new byte[0]);
    }
    request.method(dataSpec.getHttpMethodString(), body);
    try {
      response = callFactory.newCall(request.build()).execute();
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec,
          PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
    }
    if (!response.isSuccessful()) {
      int code = response.code();
      Map<String, List<String>> headers = response.headers().toMultimap();
      closeQuietly();
      // The error body is dropped here. The real source puts the body in the exception and treats
      // a 416 at the resource's end as zero bytes.
      throw new InvalidResponseCodeException(code, null, null, headers, dataSpec, new byte[0]);
    }
    stream = response.body().byteStream();
    long contentLength = response.body().contentLength();
    // A server that ignored the range sends the whole body, so the skipped part is read away.
    long skip = response.code() == 200 ? dataSpec.position : 0;
    try {
      while (skip > 0) {
        long skipped = stream.skip(skip);
        // A skip that stops early ends the loop quietly here. The real source fails with a
        // read-position-out-of-range error when the body ends first.
        if (skipped <= 0) break;
        skip -= skipped;
      }
    } catch (IOException e) {
      closeQuietly();
      throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
    }
    bytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
        : contentLength != -1 ? contentLength - (response.code() == 200 ? dataSpec.position : 0) : C.LENGTH_UNSET;
    transferStarted(dataSpec);
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    if (length == 0) return 0;
    if (bytesToRead != C.LENGTH_UNSET) {
      long remaining = bytesToRead - bytesRead;
      if (remaining == 0) return C.RESULT_END_OF_INPUT;
      length = (int) Math.min(length, remaining);
    }
    try {
      int read = stream.read(buffer, offset, length);
      if (read == -1) return C.RESULT_END_OF_INPUT;
      bytesRead += read;
      bytesTransferred(read);
      return read;
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_READ);
    }
  }

  @Nullable
  @Override
  public Uri getUri() {
    return response == null ? null : Uri.parse(response.request().url().toString());
  }

  @Override
  public int getResponseCode() {
    return response == null ? -1 : response.code();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return response == null ? Collections.emptyMap() : response.headers().toMultimap();
  }

  @Override
  public void close() {
    if (response != null) {
      closeQuietly();
      transferEnded();
    }
  }

  private void closeQuietly() {
    if (response != null) {
      response.close();
      response = null;
    }
    stream = null;
  }

  @Override
  public void setRequestProperty(String name, String value) {
    requestProperties.put(name, value);
  }

  @Override
  public void clearRequestProperty(String name) {
    requestProperties.remove(name);
  }

  @Override
  public void clearAllRequestProperties() {
    // Defaults were copied into this same map, so this also drops them. The real source keeps
    // defaults apart and clears only the properties set on it.
    requestProperties.clear();
  }
}

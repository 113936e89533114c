/*
 * Sends one HTTP request per call on a worker thread, while subclasses supply the URL, method,
 * headers, body, success test and response parsing. request stores the listener and clears the
 * cancel flag, then doRequest wraps the work in a Task handed to ThreadManager. Inside it the
 * SdkManager deletion check runs first, then doUrlConnect opens the connection, writes the POST
 * body, follows redirects by recursion and reads the text response. Outcomes return through
 * notifySuccess, onErrorResult and notifyFinished to the ResultListener, and failures also reach
 * onFailure and onStatus. buildSignedQuery separately produces a signed JSON set of device and
 * user parameters.
 */
package com.velvatra.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.thread.Task;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.tracking.ErrorFactory;
import com.velvatra.core.util.Base64Codec;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.Md5Util;
import com.velvatra.core.util.SpPrefs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * 网络请求.
 */

public abstract class HttpLoader {
  public static final String TAG = "http.loader";
  /**
   * Status that onStatus treats as "deleted" for the cache key; doRequest also reports it, without
   * connecting, when SdkManager already has the key marked deleted.
   */
  public static final int DELETED_CODE = 699;
  /**
   * Replaced on every request call and may be null, so each callback path checks it first.
   */
  public ResultListener listener;
  /**
   * Checked only at three points in doUrlConnect: after headers are set, after a success code
   * before reading, and before following a redirect.
   */
  public boolean cancelled;
  /* 请求url */
  public String currentUrl;
  /**
   * Filled from the Req-Next-Time header by parseNextTime and passed on by onStatus; it keeps its
   * last value (initially 0) when no header is parsed.
   */
  public long nextTime;

  /**
   * Clears the cancel flag so an earlier cancel does not carry over; a loader reused for
   * overlapping requests sends all callbacks to the latest listener.
   */
  public void request(final int requestId, final ResultListener listener) {
    this.cancelled = false;
    this.listener = listener;
    doRequest(requestId);
  }

  /**
   * The requestId is ignored; the flag applies to whatever request this loader is running and is
   * cleared by the next request call.
   */
  public void cancel(final int requestId) {
    this.cancelled = true;
  }

  /**
   * 使用的SDK接口版本.
   */
  public String getApiVersion() {
    // Sent as api_ver and included in the signed string.
    return "1.0";
  }

  public JSONObject getPublicParams() {
    // Serialized and Base64-encoded as p in buildSignedQuery.
    return ReportParams.buildDeviceParams(getCacheMode());
  }

  public JSONObject getPrivateParams() {
    // Serialized and Base64-encoded as p2 in buildSignedQuery.
    return ReportParams.buildUserParams(getCacheMode());
  }

  public abstract String getUrl();

  public abstract Map<String, String> getHeaders();

  /**
   * When true, doUrlConnect reads the body as a JSON envelope and only its code 0 counts as
   * success; otherwise the trimmed text goes straight to parseResponse.
   */
  public boolean isJsonResponse() {
    return false;
  }

  /**
   * 1: POST, 2: GET.
   */
  public abstract int getRequestMethod();

  /**
   * Written only for POST; a null body sends the POST with no payload.
   */
  public abstract byte[] getBody();

  /**
   * doUrlConnect ORs this with an explicit 200 check, so 200 is success even if this returns
   * false.
   */
  public abstract boolean isSuccessCode(final int code);

  /**
   * Chooses the executor in doRequest: true uses the tracking pool, false the network pool.
   */
  public boolean isAsync() {
    return false;
  }

  public int getCacheMode() {
    return 0;
  }

  /**
   * Used by the isDeleted check in doRequest; the empty default also disables deletion marking in
   * onStatus and header parsing in parseNextTime.
   */
  public String getCacheKey() {
    return "";
  }

  public abstract String getPath();

  public abstract Context getContext();

  public abstract Map<String, Object> getExtraParams();

  public abstract String getSignKey();

  public abstract void onFailure(String msg, ErrorInfo errorInfo);

  public abstract void attachErrorInfo(ErrorInfo errorInfo);

  /**
   * Sorting the three base keys gives the order api_ver, p, p2, so the signed text is
   * "api_ver=1.0&p=<b64>&p2=<b64>" and sign is md5 of the sign key followed by that text. Extra
   * params are merged after signing, so they are outside the signature, and an extra key named
   * sign, p, p2 or api_ver overwrites that entry. All values become Strings; returns null if
   * building the JSON throws.
   */
  public String buildSignedQuery() {
    Map<String, Object> queryValues = new HashMap<String, Object>();
    String p = Base64Codec.encodeBase64String(getPublicParams().toString());
    String p2 = Base64Codec.encodeBase64String(getPrivateParams().toString());
    queryValues.put("api_ver", getApiVersion());
    queryValues.put("p", p);
    queryValues.put("p2", p2);

    final List<String> valueList = new ArrayList<String>(queryValues.size());
    valueList.addAll(queryValues.keySet());
    // Natural String order, so uppercase keys sort before lowercase ones.
    Collections.sort(valueList);

    final StringBuilder valueBuilder = new StringBuilder();
    for (final String key : valueList) {
      if (valueBuilder.length() > 0) {
        valueBuilder.append("&");
      }
      valueBuilder.append(key);
      valueBuilder.append("=");
      valueBuilder.append(queryValues.get(key));
    }

    Logger.logDebug(TAG, "sorted value list:" + valueBuilder.toString());

    // 所有参数的值按照首字母大小写排序后的串"key1=value1&key2=value2&......"
    final String paramsString = valueBuilder.toString();
    String user = getSignKey();
    // A null sign key is concatenated as the text "null".
    String sign = Md5Util.md5(user + paramsString);
    queryValues.put("sign", sign);
    if (getExtraParams() != null) {
      queryValues.putAll(getExtraParams());
    }
    Set<String> keys = queryValues.keySet();
    JSONObject jsonObject = new JSONObject();
    try {
      for (String key : keys) {
        // String.valueOf turns a null value into the text "null" rather than dropping the key.
        jsonObject.put(key, String.valueOf(queryValues.get(key)));
      }
      return jsonObject.toString();
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Reparses the signed query and keeps only p, p2 and sign, dropping api_ver and extra params;
   * optString gives an empty string for a missing key. Returns null when the query is null or
   * parsing fails.
   */
  public JSONObject getSignedParams() {
    try {
      String query = buildSignedQuery();
      if (query == null) {
        return null;
      }
      JSONObject queryMap = new JSONObject(query);
      JSONObject signMap = new JSONObject();
      signMap.put("p", queryMap.optString("p"));
      signMap.put("p2", queryMap.optString("p2"));
      signMap.put("sign", queryMap.optString("sign"));
      return signMap;
    } catch (Throwable ignored) {
    }
    return null;
  }

  public abstract Object parseResponse(Map<String, List<String>> headerFields,
      Object rspData) throws IOException;

  public void onStatus(final int statusCode) {
    String cacheKey = getCacheKey();
    // Only DELETED_CODE with a non-empty cache key has an effect: SdkManager marks the key with
    // nextTime, and nextTime is also stored in shared preferences.
    if (statusCode == DELETED_CODE && !TextUtils.isEmpty(cacheKey)) {
      SdkManager.getInstance().markDeleted(cacheKey, nextTime);
      SpPrefs.putLong(SdkManager.getInstance().getContext(), "velvatra_app_is_delete", "is_delete",
          nextTime);
    }
  }

  /**
   * Same order as onErrorResult, but the listener gets a fixed message while onFailure gets the
   * exception message.
   */
  public void onConnectTimeout(int requestId, int errorCode,
      final ConnectTimeoutException e) {
    String msg = e.getMessage();
    ErrorInfo errorInfo = ErrorFactory.create("9999", "9999", msg);
    if (listener != null) {
      listener.onError(requestId, "Connect timeout.", errorInfo);
    }
    onFailure(msg, errorInfo);
    onStatus(errorCode);
  }

  /**
   * Order is listener, then subclass onFailure, then onStatus; HTTP failures pass the response
   * status, network failures pass negative codes, which never equal DELETED_CODE.
   */
  public void onErrorResult(int requestId, int errorCode, String msg, ErrorInfo errorInfo) {
    if (listener != null) {
      listener.onError(requestId, msg, errorInfo);
    }
    onFailure(msg, errorInfo);
    onStatus(errorCode);
  }

  public void notifyFinished(final int requestId) {
    if (listener != null) {
      // Cancellation is reported as onCancel, not as an error or data.
      listener.onCancel(requestId);
    }
  }

  public void notifySuccess(int requestId, Object rspData) {
    if (listener != null) {
      listener.onData(requestId, rspData);
    }
  }

  /**
   * Returns the raw stream unless Content-Encoding is gzip; then it peeks two bytes and
   * decompresses only if they are the gzip magic, so text wrongly labeled gzip still reads as
   * plain. If getInputStream throws, the exception is swallowed and null may be returned.
   */
  public InputStream getResponseStream(final HttpURLConnection conn) {
    if (conn == null) {
      return null;
    }
    InputStream is = null;
    try {
      is = conn.getInputStream();

    } catch (Exception e) {
    }
    if (!("gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding")))) {
      return is;
    }
    BufferedInputStream byteBis;
    try {
      byte[] bytes = new byte[2];
      byteBis = new BufferedInputStream(is);
      // mark/reset lets the decompressor read the two peeked bytes again.
      byteBis.mark(2);
      final int readSize = byteBis.read(bytes);
      byteBis.reset();
      // Bytes combine little-endian: 0x1f then 0x8b give 0x8b1f.
      int type = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8;
      // If only one byte is read, bytes[1] stays 0 and the match fails.
      if (readSize != -1 && 0x8b1f == type) {
        return new GZIPInputStream(byteBis);
      } else {
        return byteBis;
      }
    } catch (Exception e) {
    }
    return is;
  }

  /**
   * Compresses the UTF-8 bytes of the text; null or empty input returns null. Closing the stream
   * writes the gzip trailer before the buffer is read; on an exception the trace is printed and
   * whatever was buffered is returned.
   */
  public byte[] gzipCompress(String encoding) {
    if (encoding == null || encoding.length() == 0) {
      return null;
    }
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    GZIPOutputStream gzip;
    try {
      gzip = new GZIPOutputStream(byteArrayOutputStream);
      gzip.write(encoding.getBytes("utf-8"));
      gzip.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return byteArrayOutputStream.toByteArray();
  }

  public final void doRequest(final int requestId) {
    final Task task = new Task() {
      @Override
      public void execute() {
        try {
          final SdkManager manager = SdkManager.getInstance();
          // A key already marked deleted ends the task here with code 9990 and the DELETED_CODE
          // text, skipping onRequestStart, onState and the connection.
          if (manager.isDeleted(getCacheKey())) {
            if (HttpLoader.this.listener != null) {
              HttpLoader.this.listener.onError(requestId, String.valueOf(DELETED_CODE),
                  ErrorFactory.create("9990", String.valueOf(DELETED_CODE),
                      "status code 699"));
            }
            return;
          } else {
            manager.onRequestStart();
          }
          if (HttpLoader.this.listener != null) {
            HttpLoader.this.listener.onState(requestId);
          }
          doUrlConnect(getUrl());
        } catch (final OutOfMemoryError e) {
          System.gc();
          String errMsg = e.getMessage();
          if (e.getMessage() != null) {
            errMsg = e.getMessage();
          }
          if (HttpLoader.this.listener != null) {
            HttpLoader.this.listener.onError(requestId, errMsg,
                ErrorFactory.create("9999", "9999",
                    e.getMessage()));
          }
        } catch (final StackOverflowError e) {
          System.gc();
          String errorMsg = e.getMessage();
          if (e.getMessage() != null) {
            errorMsg = e.getMessage();
          }
          if (HttpLoader.this.listener != null) {
            HttpLoader.this.listener.onError(requestId, errorMsg,
                ErrorFactory.create("9999", "9999",
                    e.getMessage()));
          }
        } catch (final Exception e) {
          String errorMsg = e.getMessage();
          if (e.getMessage() != null) {
            errorMsg = e.getMessage();
          }
          if (HttpLoader.this.listener != null) {
            HttpLoader.this.listener.onError(requestId, errorMsg,
                ErrorFactory.create("9999", "9999",
                    e.getMessage()));
          }
        }
      }

      // Runs one HTTP exchange on the task thread; each redirect hop recurses with a new
      // connection, and each level's finally block closes its own streams and connection.
      public final void doUrlConnect(final String url) {
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        // Holds the JSON envelope code so the error for a non-zero code carries it.
        int errorCode = 0;
        try {
          Logger.logInfoFormat(TAG, "doUrlConnect() >>> request url: %s", url);
          // Updated on each redirect hop, so it ends as the last URL tried.
          currentUrl = url;

          final URL reqUrl = new URL(url);
          conn = (HttpURLConnection) reqUrl.openConnection();
          // 1: POST, 2: GET
          int method = getRequestMethod();
          // Any value other than 1 or 2 falls back to GET.
          if (method != 1 && method != 2) {
            method = 2;
          }

          if (method == 1) {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
          }
          if (method == 2) {
            // GET turns off automatic redirects so the 301/302/307 branch below follows them with
            // a cancel check; POST keeps the connection's default.
            conn.setInstanceFollowRedirects(false);
          }

          final Map<String, String> headers = getHeaders();
          if (headers != null && headers.size() > 0) {
            for (final String key : headers.keySet()) {
              conn.addRequestProperty(key, headers.get(key));
            }
          }
          // Cancel check before any traffic; the finally block still disconnects.
          if (cancelled) {
            notifyFinished(requestId);
            return;
          }
          if (SdkManager.getInstance().isSwitchOn("ua")) {
            // addRequestProperty appends, so this sits alongside any User-Agent from getHeaders.
            conn.addRequestProperty("User-Agent", VELVATRA.getSDKVersionName());
          }

          // Both timeouts are 60 seconds.
          conn.setConnectTimeout(60 * 1000);
          conn.setReadTimeout(60 * 1000);
          conn.connect();
          // The body is written after connect(); getResponseCode then completes the exchange.
          if (method == 1) {
            final byte[] body = getBody();
            if (body != null) {
              final OutputStream os = conn.getOutputStream();
              os.write(body);
              os.flush();
              os.close();
            }
          }
          final int responseCode = conn.getResponseCode();
          if (isSuccessCode(responseCode) || responseCode == HttpURLConnection.HTTP_OK) {
            if (cancelled) {
              notifyFinished(requestId);
              return;
            }
            is = getResponseStream(conn);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            final StringBuilder rspBuilder = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a multi-line response is joined into one line before
            // parsing.
            while ((line = br.readLine()) != null) {
              rspBuilder.append(line);
            }
            final Object rspData;
            if (isJsonResponse()) {
              String responsetemp = rspBuilder.toString().trim();
              JSONObject response = new JSONObject(responsetemp);
              // optInt reads a missing code as 0. Example: code 0 passes the object under
              // DefaultConfig.DefaultValues.DATA (or an empty object) to parseResponse; code 5
              // reports -10000 with the trimmed text as message and 5 in the error info.
              int code = response.optInt("code");
              errorCode = code;
              if (code == 0) {
                JSONObject data =
                    response.optJSONObject(DefaultConfig.DefaultValues.DATA);
                if (data == null) {
                  data = new JSONObject();
                }
                rspData = parseResponse(conn.getHeaderFields(), data);
                notifySuccess(requestId, rspData);
              } else {
                // -10000 never equals DELETED_CODE, so a JSON error never marks deletion.
                onErrorResult(requestId, -10000, responsetemp,
                    ErrorFactory.create("9991", errorCode + "", responsetemp));
              }
            } else {
              rspData = parseResponse(conn.getHeaderFields(), rspBuilder.toString().trim());
              notifySuccess(requestId, rspData);
            }
          } else {
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == 307) {
              if (cancelled) {
                notifyFinished(requestId);
                return;
              }
              // Only absolute http or https locations are followed; a relative or missing Location
              // is reported with the redirect status.
              final String redirect = conn.getHeaderField("Location");
              if (redirect != null && redirect.toLowerCase().startsWith("http")) {
                // The recursive call keeps the same requestId and listener.
                doUrlConnect(redirect);
              } else {
                onErrorResult(requestId, responseCode,
                    "Http respond status code is " + responseCode,
                    ErrorFactory.create("9990", responseCode + "",
                        conn.getResponseMessage()));
              }
            } else {
              // parseNextTime runs before onErrorResult so nextTime comes from this response when
              // onStatus checks for DELETED_CODE.
              handleConnection(HttpLoader.this, conn);
              onErrorResult(requestId, responseCode,
                  "Http respond status code is " + responseCode,
                  ErrorFactory.create("9990", responseCode + "",
                      conn.getResponseMessage()));
            }
          }
        } catch (final UnknownHostException e) {
          Logger.logInfo(TAG, "[v4210-debug] UnknownHostException: url=" + getUrl() + ", msg=" + e.getMessage());
          // attachErrorInfo is called only for unknown-host and connect failures, before the error
          // is reported.
          attachErrorInfo(ErrorFactory.create("9999", "9999", e.getMessage()));
          onErrorResult(requestId, -1000, "UnknownHostException",
              ErrorFactory.create("9999", "9999", e.getMessage()));
        } catch (final ConnectException e) {
          Logger.logInfo(TAG, "[v4210-debug] ConnectException: url=" + getUrl() + ", msg=" + e.getMessage());
          attachErrorInfo(ErrorFactory.create("9999", "9999", e.getMessage()));
          onErrorResult(requestId, -1001, "Connect error.",
              ErrorFactory.create("9999", "9999", e.getMessage()));
          // Connect, SSL, socket, socket-timeout and connect-timeout failures also go through
          // notifyError after the callbacks.
          notifyError(HttpLoader.this, -1001, e.getMessage());
        } catch (final SSLException e) {
          Throwable root = e;
          while (root.getCause() != null && root.getCause() != root) root = root.getCause();
          Logger.logInfo(TAG, "[v4210-debug] SSLException: url=" + getUrl()
              + ", cls=" + e.getClass().getSimpleName()
              + ", msg=" + e.getMessage()
              + ", rootCause=" + root.getClass().getSimpleName() + ":" + root.getMessage());
          onErrorResult(requestId, -1006, "connect ssl failed.",
              ErrorFactory.create("9999", "9999", e.getMessage()));
          notifyError(HttpLoader.this, -1006, e.getMessage());
        } catch (SocketException e) {
          Logger.logInfo(TAG, "[v4210-debug] SocketException: url=" + getUrl()
              + ", msg=" + e.getMessage());
          onErrorResult(requestId, -1007, "connect socket failed.",
              ErrorFactory.create("9999", "9999", e.getMessage()));
          notifyError(HttpLoader.this, -1007, e.getMessage());
        } catch (final SocketTimeoutException e) {
          Logger.logInfo(TAG, "[v4210-debug] SocketTimeoutException: url=" + getUrl()
              + ", msg=" + e.getMessage());
          onErrorResult(requestId, -1002, "Connect timeout.",
              ErrorFactory.create("9999", "9999", e.getMessage()));
          notifyError(HttpLoader.this, -1002, e.getMessage());
        } catch (final ConnectTimeoutException e) {
          Logger.logInfo(TAG, "[v4210-debug] ConnectTimeoutException: url=" + getUrl()
              + ", msg=" + e.getMessage());
          // onConnectTimeout gives the listener a fixed message instead of the exception text.
          onConnectTimeout(requestId, -1003, e);
          notifyError(HttpLoader.this, -1003, e.getMessage());
        } catch (final OutOfMemoryError e) {
          System.gc();
          String errMsg = e.getMessage();
          if (e.getMessage() != null) {
            errMsg = e.getMessage();
          }
          // Codes: -1004 memory, -1005 stack, -9999 other Errors, -9998 any other Throwable, such
          // as a JSON parse failure or a read IOException.
          onErrorResult(requestId, -1004, errMsg,
              ErrorFactory.create("9999", "9999", e.getMessage()));
        } catch (StackOverflowError e) {
          System.gc();
          String errorMsg = e.getMessage();
          if (e.getMessage() != null) {
            errorMsg = e.getMessage();
          }
          onErrorResult(requestId, -1005, errorMsg,
              ErrorFactory.create("9999", "9999", e.getMessage()));
        } catch (final Error error) {
          Logger.logDebug(TAG, "Error msg = " + error.getMessage());
          System.gc();
          String errorMsg = error.getMessage();
          if (error.getMessage() != null) {
            errorMsg = error.getMessage();
          }
          onErrorResult(requestId, -9999, errorMsg,
              ErrorFactory.create("9999", "9999",
                  error.getMessage()));
        } catch (final Throwable t) {
          Logger.logDebug(TAG, "Exception msg = " + t.getMessage());
          String errorMsg = t.getMessage();
          if (t.getMessage() != null) {
            errorMsg = t.getMessage();
          }
          onErrorResult(requestId, -9998, errorMsg,
              ErrorFactory.create("9999", "9999",
                  t.getMessage()));
        } finally {
          // Closed innermost first: reader, stream reader, then stream; close failures are
          // ignored.
          if (br != null) {
            try {
              br.close();
            } catch (final Throwable e) {
            }
          }
          if (isr != null) {
            try {
              isr.close();
            } catch (final Throwable e) {
            }
          }
          if (is != null) {
            try {
              is.close();
            } catch (final Throwable e) {
            }
          }
          if (conn != null) {
            // Runs on every path, including the cancellation returns.
            conn.disconnect();
          }
        }
      }
    };
    
    // Both branches hand the same task to ThreadManager; only the executor differs.
    if (isAsync()) {
      ThreadManager.getInstance().executeTracking(task);
    } else {
      ThreadManager.getInstance().executeNetwork(task);
    }
  }

  /**
   * Skipped without a connection or cache key. A non-numeric Req-Next-Time header makes
   * Long.parseLong throw, which doUrlConnect catches in its Throwable handler, so that response is
   * reported with -9998 instead of its status.
   */
  public final void parseNextTime(final HttpURLConnection conn) {
    if (conn == null) {
      return;
    }
    if (TextUtils.isEmpty(getCacheKey())) {
      return;
    }
    String nextTimeStr = conn.getHeaderField("Req-Next-Time");
    if (!TextUtils.isEmpty(nextTimeStr)) {
      // An absent or empty header keeps the previous nextTime.
      nextTime = Long.parseLong(nextTimeStr);
    }
  }

  public final void onNetworkError(int errorCode, String msg) {
  }

  public static void handleConnection(HttpLoader httpLoader, HttpURLConnection conn) {
    // Called by doUrlConnect only for non-success, non-redirect responses.
    httpLoader.parseNextTime(conn);
  }

  public static void notifyError(HttpLoader httpLoader, int errorCode, String msg) {
    // Forwards the negative network failure codes from doUrlConnect to onNetworkError.
    httpLoader.onNetworkError(errorCode, msg);
  }

}

/*
 * Runs one HTTP POST or GET on an AsyncTask background thread and hands the result to a listener
 * on the UI thread. Callers set the method, URL and response type through setParams, optionally
 * add body values and headers, register an OnDataLoadListener and then execute the task.
 * doInBackground calls doConnNetwork, which dispatches on httpType to urlConnPost or urlConnGet.
 * Each of these reads the body only on HTTP 200, turning it into a JSONObject either by parsing it
 * (JSON) or by storing it under "html" (HTML); any other status throws ErrorReturnException.
 * doInBackground maps each failure to a coded info string and false, and onPostExecute passes
 * data, info and that flag on.
 */
package com.dalvaza.util;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil extends AsyncTask<String, Integer, Boolean> {
    public static interface OnDataLoadListener {
        /**
         * For a fresh task, info stays null on success; on failure it holds a code and a label
         * such as "2001 Timeout".
         */
        public void getData(JSONObject data, String info, boolean isSuccess);
    }

    public static final int HTTPPOST_NETWORK = 0;
    public static final int HTTPGET_NETWORK = 1;
    public static final int CUSTOM_NETWORK = 2;

    /**
     * Selects how a 200 body is stored; any other value leaves data as an empty object.
     */
    public static final int JSON = 1001;
    public static final int HTML = 1002;

    private OnDataLoadListener onDataLoadListener;
    /**
     * Starts empty and is replaced only on success, so the listener receives a non-null object
     * even when the request fails.
     */
    private JSONObject data = new JSONObject();

    private int httpType;
    private String url;
    private int dataType;
    private String info;
    private HashMap<String, Object> valuePair = null;
    private HashMap<String, String> header = null;

    public NetworkUtil() {
        super();
    }

    public NetworkUtil(HashMap<String, Object> valuePair) {
        super();
        this.valuePair = valuePair;
    }

    /**
     * Leaves valuePair as given to the constructor or an earlier call.
     */
    public void setParams(int httpType, String url, int dataType) {
        this.httpType = httpType;
        this.url = url;
        this.dataType = dataType;
    }

    public void setParams(int httpType, String url, int dataType, HashMap<String, Object> valuePair) {
        this.httpType = httpType;
        this.url = url;
        this.dataType = dataType;
        this.valuePair = valuePair;
    }

    public void setHeader(HashMap<String, String> header){
        this.header = header;
    }

    public String getParams() {
        // For a GET expecting JSON, this gives "1," then the url, then ",1001".
        return httpType + "," + url + "," + dataType;
    }

    public HashMap<String, Object> getValuePair(){
        return valuePair;
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        // Runs on the UI thread once doInBackground returns.
        super.onPostExecute(bool);
        if (onDataLoadListener != null)
            onDataLoadListener.getData(data, info, bool);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            data = doConnNetwork(valuePair, header);
        } catch (SocketTimeoutException e) {
            info = "2001 Timeout";
            return false;
        } catch (UnknownHostException e) {
            info = "2002 UnknownHost";
            return false;
        } catch (ConnectException e) {
            info = "2003 ConnectError";
            return false;
        } catch (IOException e) {
            info = "2004 Disconnected";
            return false;
        } catch (JSONException e) {
            info = "2005 ParseDataError";
            return false;
        } catch (ErrorReturnException e) {
            // For example, a 404 response produces "2006 404 HttpError".
            info = "2006 " + e.getErrorCode() + " HttpError";
            return false;
        }
        return true;
    }


    public JSONObject doConnNetwork(HashMap<String, Object> map, HashMap<String, String> header)
            throws  SocketTimeoutException, UnknownHostException, ConnectException, IOException, JSONException, ErrorReturnException {
        JSONObject data = new JSONObject();
        // Any httpType besides the two cases returns the empty object created above.
        switch (httpType) {
            case HTTPPOST_NETWORK:
                data = urlConnPost(map, header);
                break;
            case HTTPGET_NETWORK:
                data = urlConnGet(map, header);
                break;
        }
        return data;
    }

    private JSONObject urlConnPost(HashMap<String, Object> map, HashMap<String, String> header)
            throws IOException, JSONException, ErrorReturnException {
        HttpURLConnection conn;
        URL urlConn = new URL(url);
        conn = (HttpURLConnection) urlConn.openConnection();
        // Both connect and read wait up to 60 seconds; running out of time surfaces as
        // SocketTimeoutException, reported as 2001.
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
        conn.setRequestProperty("Content-Type", "text/json");
        if((header != null) && (header.size() > 0)) {
            // These are set after the defaults, so a caller header with the same name replaces the
            // default value.
            for (String key: header.keySet()) {
                conn.setRequestProperty(key, header.get(key));
            }
        }

        // Opening the output stream connects, so every request property must be set before this
        // point.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        // A value under this key is sent as the raw request body
        if(map.containsKey("ONLYSENDWITHOUTKEYS")) {
            // In this mode the map's other entries are not sent.
            String value = map.get("ONLYSENDWITHOUTKEYS").toString();
            System.out.println("value:"+value);
            writer.write(value);
        }
        else
            writer.write(getPostDataString(map));
        // The body is flushed and closed before getResponseCode so the whole request is sent
        // first.
        writer.flush();
        writer.close();
        os.close();
        int responseCode = conn.getResponseCode();
        System.out.println(responseCode);
        JSONObject data = new JSONObject();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String rawData = getStringFromInputStream(conn.getInputStream());

            switch (dataType) {
                case JSON:
                    // A body that is not a JSON object throws JSONException, reported as 2005.
                    data = new JSONObject(rawData);
                    break;
                case HTML:
                    data.put("html", rawData);
                    break;
            }
        }
        else{
            conn.disconnect();
            throw new ErrorReturnException(responseCode);
        }
        return data;
    }

    /**
     * Form-encodes the pairs in HashMap iteration order; for example, {a: "x y"} gives "a=x+y",
     * and an empty map gives "".
     */
    private String getPostDataString(HashMap<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, Object> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    private JSONObject urlConnGet(HashMap<String, Object> map, HashMap<String, String> header)
            throws IOException, JSONException, ErrorReturnException {
        StringBuffer urlBuffer = new StringBuffer(url);
        if (map != null) {
            boolean isFirst = true;
            for (String key: map.keySet()) {
                // Pairs go straight after url, unencoded; for example, a url ending in "?" with
                // {a: 1} becomes "...?a=1&" before trimming.
                urlBuffer.append(key+"="+map.get(key).toString()+"&");
                isFirst = false;
            }
            // isFirst is false only when at least one pair was appended, so just that case drops
            // the trailing "&"; an empty map leaves url unchanged.
            if(!isFirst)
                urlBuffer.deleteCharAt(urlBuffer.length()-1);
        }

        HttpURLConnection conn;
        URL urlConn = new URL(urlBuffer.toString());
        conn = (HttpURLConnection) urlConn.openConnection();
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        if((header != null) && (header.size() > 0)) {
            for (String key: header.keySet()) {
                conn.setRequestProperty(key, header.get(key));
            }
        }

        // This call sends the request and blocks until the status line arrives.
        int responseCode = conn.getResponseCode();
        System.out.println(responseCode);
        JSONObject data = new JSONObject();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String rawData = getStringFromInputStream(conn.getInputStream());

            switch (dataType) {
                case JSON:
                    data = new JSONObject(rawData);
                    break;
                case HTML:
                    data.put("html", rawData);
                    break;
            }
        }
        else{
            conn.disconnect();
            throw new ErrorReturnException(responseCode);
        }
        return data;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, closes it, and decodes the bytes
     * with the platform default charset.
     */
    private static String getStringFromInputStream(InputStream is)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte buffer[] = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        is.close();
        String result = out.toString();
        out.close();

        return result;
    }

    /**
     * Carries the non-200 status code up to doInBackground, which puts it into info.
     */
    private class ErrorReturnException extends Exception {
        private int errorCode;
        public ErrorReturnException(int errorCode) {
            this.errorCode = errorCode;
        }
        public int getErrorCode() { return errorCode; }
    }

    public OnDataLoadListener getOnDataLoadListener() {
        return onDataLoadListener;
    }

    /**
     * This must be set before onPostExecute runs; if it is null, the result is dropped.
     */
    public void setOnDataLoadListener(OnDataLoadListener onDataLoadListener) {
        this.onDataLoadListener = onDataLoadListener;
    }
}

/*
 * Gets text from an http URL, an app asset or a given string, turns XML into JSON when needed, and
 * parses it with Gson into mInterface on its own thread. run picks the source, toJson converts,
 * and notifyListener hands over the result; the four constructors differ only in whether the
 * source is a URI or text and whether a custom type adapter is registered. Caught failures in
 * download, asset reading, XML conversion or Gson leave the result null, and a null result is not
 * delivered, so the listener hears nothing.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.drarorio.android.daylight_gradient.drarorio_data.xml.JSONException;
import com.drarorio.android.daylight_gradient.drarorio_data.xml.XML;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DrarorioDownloadThread<I> extends Thread {
    private Class<I> mInterface = null;
    private URI mUri = null;
    private Context mContext = null;
    private String mData = null;
    private DrarorioCommunicatorListener<I> listener = null;
    private Type mType = null;
    private Object mTypeadapter = null;

    public DrarorioDownloadThread(Class<I> mClass, String data, DrarorioCommunicatorListener<I> _listener, Context context) {
        mInterface = mClass;
        mData = data;
        mContext = context;
        listener = _listener;
    }

    public DrarorioDownloadThread(Class<I> mClass,
                               String data,
                               DrarorioCommunicatorListener<I> _listener,
                               Context context,
                               Type type,
                               Object typeadapter) {
        mInterface = mClass;
        mData = data;
        mContext = context;
        mType = type;
        mTypeadapter = typeadapter;
        listener = _listener;
    }

    public DrarorioDownloadThread(Class<I> mClass,
                               URI data,
                               Context context,
                               DrarorioCommunicatorListener<I> _listener,
                               Type type,
                               Object typeadapter) {
        mInterface = mClass;
        mUri = data;
        mContext = context;
        mType = type;
        mTypeadapter = typeadapter;
        listener = _listener;
    }


    public DrarorioDownloadThread(Class<I> mClass, URI uri, DrarorioCommunicatorListener<I> _listener, Context context) {
        mInterface = mClass;
        mUri = uri;
        mContext = context;
        listener = _listener;
    }

    @Override
    public void run() {
        I returnObject = null;
        String string = "";

        // Text given directly is parsed as is; with neither source set the string stays empty and
        // nothing is parsed.
        if ((mUri == null) && (mData != null)) {
            string = mData;
        } else if (mUri != null) {
            // decide which protocol
            if (mUri.getScheme().equals("http")) {
                // Only the exact scheme "http" is downloaded; "https" or any other scheme except
                // "asset" reaches the else branch and throws IllegalArgumentException on this
                // thread, before any callback.
                string = getStringFromUrl(mUri.toString());
            } else if (mUri.getScheme().equals("asset")) {
                if (mContext != null) {
                    string = getStringFromAssets(mUri.getAuthority(), mContext);
                }
            } else throw new IllegalArgumentException("Scheme not supported");
        }

        // now we should have the string from the download
        if ((mInterface != null) && (!string.equals(""))) {
            string = toJson(string);

            try {
                // A new Gson is built per download, and the adapter is registered only when both
                // type and adapter are set; registerTypeAdapter accepts serializers,
                // deserializers, TypeAdapter or InstanceCreator, hence the Object field.
                if ((mType != null) && (mTypeadapter != null)){
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(mType, mTypeadapter)
                            .create();
                    returnObject = gson.fromJson(string, mInterface);
                } else {
                    returnObject = new Gson().fromJson(string, mInterface);
                }

            } catch (Exception e) {
                // Catching Exception covers JsonSyntaxException and adapter errors; returnObject
                // stays null, so notifyListener skips the callback.
                e.printStackTrace();
            }
        }

        //call observable
        notifyListener(returnObject);
    }

    /**
     * Runs at the end of run, so the callback executes on this background thread; a null listener
     * or null result is skipped.
     */
    protected void notifyListener(I dataObject) {
        if ((listener != null) && (dataObject != null)) {
            listener.onGetDataFromInternet(dataObject);
        }
    }

    /**
     * Sends a POST without a body through a fresh DefaultHttpClient and shuts its connection
     * manager down afterwards; an IOException is logged and an empty string is returned, which
     * makes run skip parsing.
     */
    private String getStringFromUrl(String address) {
        HttpResponse response;
        HttpEntity entity;
        String content = "";

        Log.i("DownloadDataTask.getStringFromUrl", "url:" + address);

        // going to http
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(address);

        try {
            response = httpClient.execute(httpPost);
            entity = response.getEntity();

            // Only a Content-Encoding of exactly "gzip" is unpacked here; any other value, or
            // none, is read by EntityUtils as UTF-8 unless the entity declares its own charset.
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                if (contentEncoding.getValue().equals("gzip")) {
                    InputStream is = entity.getContent();
                    GZIPInputStream gstream = new GZIPInputStream(is);
                    content = convertStreamToString(gstream);
                } else {
                    content = EntityUtils.toString(entity, "UTF-8");
                }
            } else {
                content = EntityUtils.toString(entity, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return content;
    }

    /**
     * Reads in 1024-char chunks through the platform default charset and closes the stream even
     * when reading fails; a null stream gives an empty string.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        String s = "";

        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            s = writer.toString();
        }

        return s;
    }

    /**
     * Text whose trimmed form starts with "<" is taken as XML and replaced by its JSON form
     * indented by four spaces; on JSONException the original XML text is returned unchanged. The
     * result is logged at info level whatever its size.
     */
    private String toJson(String json) throws JsonSyntaxException {
        if (json.trim().startsWith("<")) {
            try {
                // convert xml to pretty printed json
                json = XML.toJSONObject(json).toString(4);
            } catch (JSONException je) {
                Log.e("toJson", "error");
                je.printStackTrace();
            }
        }

        Log.i("DrarorioDownloadTask.toJson", json);
        return json;
    }

    /**
     * Reads the asset in one read of is.available() bytes and decodes it with the platform default
     * charset; try-with-resources closes the stream, and an IOException gives an empty string.
     */
    private String getStringFromAssets(String authority, Context context) {
        String str = "";

        AssetManager assetManager = context.getAssets();
        try (InputStream is = assetManager.open(authority)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            str = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str;

    }
}

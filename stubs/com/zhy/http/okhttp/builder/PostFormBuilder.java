// Stand-in for com.zhy.http.okhttp (okhttputils), see README.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Collects url, headers, files and form fields of a multipart/form-data POST. */
public class PostFormBuilder {

    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<FilePart> files = new ArrayList<>();

    /** Sets a header, replacing one of the same name. A null value is skipped. */
    public PostFormBuilder addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /** Adds a file part under the form field name, sent with fileName. */
    public PostFormBuilder addFile(String name, String fileName, File file) {
        files.add(new FilePart(name, fileName, file));
        return this;
    }

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** Adds a form field. */
    public PostFormBuilder addParams(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * Builds the request. A bad url, header or part does not throw here: it is reported to the
     * callback's onError when the call is executed.
     */
    public RequestCall build() {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
            for (FilePart part : files) {
                String fileName = part.fileName != null ? part.fileName : part.file.getName();
                body.addFormDataPart(part.name, fileName,
                        RequestBody.create(contentType(fileName), part.file));
            }
            Request.Builder request = new Request.Builder()
                    .url(e.g.a.a_2.url(url))
                    .post(body.build());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            return new RequestCall(request.build(), null);
        } catch (RuntimeException error) {
            return new RequestCall(null, error);
        }
    }

    private static MediaType contentType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        MediaType mediaType = type != null ? MediaType.parse(type) : null;
        return mediaType != null ? mediaType : OCTET_STREAM;
    }

    private static final class FilePart {
        final String name;
        final String fileName;
        final File file;

        FilePart(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }
    }
}

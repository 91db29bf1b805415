/*
 * Holds the URL, the optional upload file and its form key, the form params and the interceptors,
 * and is created only through Builder. The constructor parses the URL string up front, so a bad
 * URL fails when build is called. toBuilder copies the fields back into a Builder, so an
 * interceptor can derive a changed request and pass it to chain.proceed.
 */
package app.http;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Request {

    private String urlString;
    private URL url;
    private File file;
    private String fileKey;
    private Map<String, String> params;

    private Interceptor[] interceptors;

    private Request(Builder builder) {
        urlString = Builder.urlStringOf(builder);
        try {
            // A malformed string fails here and is wrapped in a RuntimeException, so build throws
            // instead of execute returning code 0.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        file = Builder.fileOf(builder);
        fileKey = Builder.fileKeyOf(builder);
        // The params map is stored by reference, so later changes the caller makes to it show up
        // in this request and in any request built from it.
        params = Builder.paramsOf(builder);
        // The list becomes an array at build time, so interceptors added to the builder afterwards
        // do not reach this request. A builder with none gives null, which execute treats like an
        // empty chain.
        interceptors = Builder.interceptorsOf(builder) == null ? null : Builder.interceptorsOf(builder).toArray(new Interceptor[0]);
    }

    /**
     * These static accessors let Builder read the private fields when it copies a request.
     */
    public static String urlStringOf(Request request) {
        return request.urlString;
    }

    public static File fileOf(Request request) {
        return request.file;
    }

    public static String fileKeyOf(Request request) {
        return request.fileKey;
    }

    public static Map<String, String> paramsOf(Request request) {
        return request.params;
    }

    public static Interceptor[] interceptorsOf(Request request) {
        return request.interceptors;
    }

    @Override
    public String toString() {
        return "Request{" +
                "urlString='" + urlString + '\'' +
                ", file=" + file +
                ", fileKey='" + fileKey + '\'' +
                ", params=" + params +
                '}';
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public String getUrlString() {
        return urlString;
    }

    public URL getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getFileKey() {
        return fileKey;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    public static final class Builder {

        private String urlString;
        private File file;
        private String fileKey;
        private Map<String, String> params;
        private List<Interceptor> interceptors;

        public Builder() {
        }

        /**
         * Starts from an existing request's values, so the setters then change only the fields
         * that differ.
         */
        public Builder(Request request) {
            urlString = Request.urlStringOf(request);
            file = Request.fileOf(request);
            fileKey = Request.fileKeyOf(request);
            params = Request.paramsOf(request);
            if (Request.interceptorsOf(request) != null) {
                // copied into a growable list so addInterceptor keeps working
                interceptors = new ArrayList<>(Arrays.asList(Request.interceptorsOf(request)));
            }
        }

        public static String urlStringOf(Builder builder) {
            return builder.urlString;
        }

        public static File fileOf(Builder builder) {
            return builder.file;
        }

        public static String fileKeyOf(Builder builder) {
            return builder.fileKey;
        }

        public static Map<String, String> paramsOf(Builder builder) {
            return builder.params;
        }

        public static List<Interceptor> interceptorsOf(Builder builder) {
            return builder.interceptors;
        }

        public Builder setUrlString(String urlString) {
            this.urlString = urlString;
            return this;
        }

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setFileKey(String fileKey) {
            this.fileKey = fileKey;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Interceptors run in the order added, all before the network call.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptors == null) {
                interceptors = new ArrayList<>();
            }
            interceptors.add(interceptor);
            return this;
        }

        /**
         * Each call builds a new Request from the builder's current state, so one builder can
         * produce several requests.
         */
        public Request build() {
            return new Request(this);
        }
    }
}

/*
 * Immutable parameters for one download, built with a Builder that starts from the URL. Every
 * field except destination stays null unless its setter is called; destination defaults to
 * DOWNLOADS. DownloadHelper.download() rebuilds the request field by field around a
 * fragment-stripped URL, so a new field must also be copied there.
 */
package app.download;

/**
 * 一次下载请求的参数。
 *
 * <p>WebView 回调场景下可填充 cookie/userAgent/contentDisposition/mimeType，
 * 其它场景可只传 url。
 */
public class DownloadRequest {
    /**
     * May be null; DownloadHelper rejects empty values and any scheme other than http or https.
     */
    public final String url;
    public final String userAgent;
    public final String cookie;
    public final String contentDisposition;
    public final String mimeType;
    public final String description;
    public final DownloadDestination destination;
    /**
     * When null or empty, DownloadHelper shows its own default storage rationale instead.
     */
    public final String permissionMessage;

    private DownloadRequest(Builder builder) {
        this.url = builder.url;
        this.userAgent = builder.userAgent;
        this.cookie = builder.cookie;
        this.contentDisposition = builder.contentDisposition;
        this.mimeType = builder.mimeType;
        this.description = builder.description;
        this.destination = builder.destination;
        this.permissionMessage = builder.permissionMessage;
    }

    public static Builder builder(String url) {
        return new Builder(url);
    }

    public static final class Builder {
        private final String url;
        private String userAgent;
        private String cookie;
        private String contentDisposition;
        private String mimeType;
        private String description;
        private DownloadDestination destination = DownloadDestination.DOWNLOADS;
        private String permissionMessage;

        private Builder(String url) {
            this.url = url;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setCookie(String cookie) {
            this.cookie = cookie;
            return this;
        }

        public Builder setContentDisposition(String contentDisposition) {
            this.contentDisposition = contentDisposition;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDestination(DownloadDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setPermissionMessage(String permissionMessage) {
            this.permissionMessage = permissionMessage;
            return this;
        }

        /**
         * Copies the builder's current values, so the builder can keep changing or be reused
         * without affecting requests already built.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}

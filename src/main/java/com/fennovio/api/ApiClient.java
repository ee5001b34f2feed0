package com.fennovio.api;

import com.fennovio.model.OnlineUser;
import com.fennovio.model.Order;
import com.fennovio.model.OrderDetails;
import com.fennovio.util.Translator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

/**
 * Client of the shop's API plug-in. Every call goes to API_URL with the X-API-Key header and
 * reads a JSON reply that carries "success" and, when that is false, "message".
 */
public class ApiClient {

    /**
     * Base URL of the plug-in's API, e.g. https://shop.example/wp-json/dtf/v1, and its key; set
     * from the stored settings.
     */
    public static String API_URL;
    public static String API_KEY;

    /**
     * One mapper serves every call; Jackson's ObjectMapper can be shared across threads once
     * configured, and calls come from worker threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client for all calls. It waits 10 seconds to connect and follows redirects except from
     * https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * The order list, returned whether or not the shop reported success, so that the caller can
     * show the shop's message.
     */
    public static ApiResponse fetchOrders() throws IOException, InterruptedException {
        // The reply is not passed through succeeded(), so a reply with success=false still maps,
        // and its orders may then be null.
        return MAPPER.treeToValue(call("GET", "/orders"), ApiResponse.class);
    }

    public static OrderDetails fetchOrderDetails(int orderId) throws IOException, InterruptedException {
        // The details sit under "order". A reply without success throws with the shop's message
        // before mapping.
        return MAPPER.treeToValue(succeeded(call("GET", "/orders/" + orderId)).get("order"), OrderDetails.class);
    }

    public static List<OnlineUser> fetchOnlineUsers() throws IOException, InterruptedException {
        // path() gives a missing node rather than null when "users" is absent.
        JsonNode users = succeeded(call("GET", "/online-users")).path("users");
        return MAPPER.convertValue(users, new TypeReference<List<OnlineUser>>() {});
    }

    public static BasicResponse markOrderPrinted(int orderId) throws IOException, InterruptedException {
        return markOrder(orderId, "printed");
    }

    public static BasicResponse markOrderSent(int orderId) throws IOException, InterruptedException {
        return markOrder(orderId, "sent");
    }

    public static BasicResponse markOrderCompleted(int orderId) throws IOException, InterruptedException {
        return markOrder(orderId, "completed");
    }

    public static DownloadLinkResponse getDownloadLink(String projectId) throws IOException, InterruptedException {
        return MAPPER.treeToValue(succeeded(call("GET", "/projects/" + projectId + "/download-link")),
                DownloadLinkResponse.class);
    }

    /**
     * Streams the project archive at url into folder/fileName, replacing a file of that name.
     */
    public static void downloadProject(String url, String folder, String fileName)
            throws IOException, InterruptedException {
        // The archive comes from url as given, not from under API_URL, and the request still
        // carries the API key.
        HttpResponse<InputStream> response = send(HttpRequest.newBuilder(URI.create(url))
                .header("X-API-Key", String.valueOf(API_KEY)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // The body is closed on the error path too, which releases the connection.
        try (InputStream body = response.body()) {
            if (response.statusCode() >= 400) {
                throw new IOException(Translator.get("Download failed: HTTP {0}", response.statusCode()));
            }
            // The folder must already exist. Files.copy does not create parent directories.
            Files.copy(body, Path.of(folder, fileName), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The order's edit page in the shop's WordPress admin, on the host of API_URL; null when no
     * API URL is set.
     */
    public static String getOrderDetailsWebUrl(int orderId) {
        if (API_URL == null || API_URL.isBlank()) {
            return null;
        }
        URI api = URI.create(API_URL.trim());
        return api.getScheme() + "://" + api.getRawAuthority()
                + "/wp-admin/post.php?post=" + orderId + "&action=edit";
    }

    private static BasicResponse markOrder(int orderId, String step) throws IOException, InterruptedException {
        return MAPPER.treeToValue(succeeded(call("POST", "/orders/" + orderId + "/" + step)), BasicResponse.class);
    }

    /**
     * Sends one call to the API and returns its JSON reply, whatever the HTTP status.
     */
    private static JsonNode call(String method, String path) throws IOException, InterruptedException {
        // Trailing slashes are stripped so that ".../v1/" + "/orders" does not give "//orders".
        // With no URL the path alone is not an http URI, and newBuilder rejects it.
        String base = API_URL == null ? "" : API_URL.trim().replaceAll("/+$", "");
        // The 30 seconds cover the whole reply. Every call, POST included, sends an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(30))
                .header("X-API-Key", String.valueOf(API_KEY))
                .header("Accept", "application/json")
                .method(method, HttpRequest.BodyPublishers.noBody())
                .build();
        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());
        try {
            return MAPPER.readTree(response.body());
        } catch (JsonProcessingException e) {
            // An HTML error page or other non-JSON body ends here, with the HTTP status in the
            // message.
            throw new IOException(Translator.get("The shop did not answer with JSON (HTTP {0})", response.statusCode()), e);
        }
    }

    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        try {
            // Only ConnectException is rewrapped, without its cause. Timeouts and other
            // IOExceptions pass through unchanged.
            return HTTP.send(request, handler);
        } catch (ConnectException e) {
            // The JDK's ConnectException often has no message of its own.
            throw new ConnectException(Translator.get("Cannot connect to {0}", request.uri().getAuthority()));
        }
    }

    /**
     * Throws with the shop's message when the reply reports no success.
     */
    private static JsonNode succeeded(JsonNode reply) throws IOException {
        // A missing "success" reads as false, so it counts as failure.
        if (!reply.path("success").asBoolean()) {
            // The default text is used only when "message" is missing or null. An empty message
            // stays empty.
            throw new IOException(reply.path("message").asText(Translator.get("API returned success=false")));
        }
        return reply;
    }

    /**
     * Keys the shop adds later are ignored rather than failing the mapping.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BasicResponse {

        @JsonProperty("success")
        private boolean success;

        @JsonProperty("message")
        private String message;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiResponse extends BasicResponse {

        @JsonProperty("orders")
        private List<Order> orders;

        public List<Order> getOrders() {
            return orders;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DownloadLinkResponse extends BasicResponse {

        @JsonProperty("link")
        private String link;

        /**
         * Bytes of the archive behind the link.
         */
        @JsonProperty("size")
        private long size;

        public String getLink() {
            return link;
        }

        public long getSize() {
            return size;
        }
    }
}

package cattura.utils.io.network;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the host program's HTTP client; java.net.http does the work.
 */
public interface HTTP {
	Request request(String url);

	class Default implements HTTP {
		private final HttpClient _client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

		@Override
		public Request request(String url) {
			return new Request(_client, url);
		}
	}

	/**
	 * One request: set its verb and body, execute it, then read the response from it.
	 */
	class Request {
		private final HttpClient _client;
		private final String _url;
		private String _verb = "GET";
		private String _data;
		private CompletableFuture<HttpResponse<byte[]>> _response;

		Request(HttpClient client, String url) {
			_client = client;
			_url = url;
		}

		public Request verb(String verb) {
			_verb = verb;
			return this;
		}

		public Request data(String data) {
			_data = data;
			return this;
		}

		public Request execute() {
			HttpRequest.BodyPublisher body = _verb.equalsIgnoreCase("GET") || _data == null ?
					HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(_data);
			_response = _client.sendAsync(HttpRequest.newBuilder(URI.create(_url)).method(_verb.toUpperCase(), body).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			return this;
		}

		public CompletableFuture<Request> asFuture() {
			return _response.thenApply(response -> this);
		}

		/**
		 * @return Each response header with its first value.
		 */
		public Map<String, String> responseHeaders() {
			Map<String, String> headers = new LinkedHashMap<>();
			_response.join().headers().map().forEach((name, values) -> headers.put(name, values.get(0)));
			return headers;
		}

		public int status() {
			return _response.join().statusCode();
		}

		public byte[] response() {
			return _response.join().body();
		}
	}
}

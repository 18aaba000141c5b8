/*
 * Sends requests to the server over OkHttp and returns the response body as a string, turning
 * failures into small JSON error strings. Task runs a request off the main thread. Its
 * doInBackground checks connectivity, then calls the multipart-upload variant of excuteHTTPRequest
 * when a file is set, or the JSON variant otherwise. Its onPostExecute sorts the result into an
 * Error before notifying the listener. Both variants attach the stored user's session token and,
 * when they send content, a signature over it; CountingFileRequestBody streams the uploaded file
 * in chunks and reports progress.
 */
package id.go.garledor.simas.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.text.format.DateFormat;

import id.go.garledor.simas.App;
import id.go.garledor.simas.Const;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {

	/**
	 * These are compared with String.matches, so each is read as a regex that only matches itself;
	 * a method equal to none of POST, PUT or DELETE leaves the request as OkHttp's default GET.
	 */
	public static String METHOD_GET 	= "GET";
	public static String METHOD_POST 	= "POST";
	public static String METHOD_PUT 	= "PUT";
	public static String METHOD_DELETE 	= "DELETE";


    /**
     * Error codes produced here are 000 for no connectivity or a local encoding/hash failure, 001
     * for an empty or non-JSON reply and 002 for an I/O failure; any other code is whatever the
     * server's errorCode field holds.
     */
    public static class Error{
		public String errorCode;
		public String errorMessage;
		
		public Error(String errorCode, String errorMessage) {
			this.errorCode 		= errorCode;
			this.errorMessage 	= errorMessage;
		}
	}
	
	/**
	 * Task calls onStart first, then either onFinished followed by onComplete, or onCanceled
	 * followed by onComplete.
	 */
	public interface OnTaskFinishListener {
		public void onFinished(String result, Error error);
		public void onStart();
		public void onCanceled();		
		public void onComplete();
	}
	
	/**
	 * Uploads file as a multipart POST and adds each content field as a text part; unlike the JSON
	 * variant it sends no x-client-time or x-client-build headers. The file must be non-null,
	 * while content may be null, in which case no fields or signature are added.
	 */
	public static String excuteHTTPRequest(String function, ContentJson content, File file) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Allows every operation on the calling thread, so the blocking execute below is not
		// rejected when this runs on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		Handler handler 		= new Handler(App.context.getMainLooper());
		OkHttpClient.Builder b 	= new OkHttpClient.Builder();
		b.connectTimeout(15L, TimeUnit.SECONDS);
		b.readTimeout(15L, TimeUnit.SECONDS);
		b.writeTimeout(15L, TimeUnit.SECONDS);
		OkHttpClient client 	= b.build();

		SimpleDateFormat sd 	= new SimpleDateFormat("ddMMyyyy");

		// The token header is added only when a user is stored, so requests made before login go
		// out without it.
		Request.Builder req 	= new Request.Builder().url(Const.HOST + function);
		if(App.storage.getCurrentUser() != null ){
			req.header("token", App.storage.getCurrentUser().getString("session_token"));
		}

		long totalSize 			= file.length();
		MultipartBody.Builder form = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addPart(
						Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\""),
						new CountingFileRequestBody(file, "image/*", new CountingFileRequestBody.ProgressListener() {
							@Override
							public void transferred(final long num) {
								handler.post(new Runnable() {
									@Override
									public void run() {

									}
								});
							}
						}));
		// The signature is SHA1 over md5(content string plus a fixed salt) followed by today's
		// date formatted ddMMyyyy, so the same content gives a different signature each day.
		if(content != null) {
			for (Map.Entry<String, String> field : new ParameterHttpPost().json(content).data.entrySet())
				form.addFormDataPart(field.getKey(), field.getValue());
			req.addHeader("signature", General.SHA1(General.md5(content.toString()+"YOUR_SIGNATURE_SALT") + sd.format(new Date())));
		}
		req.post(form.build());

		Request request = req.build();

		okhttp3.Response response = null;
		try {
			// execute blocks until the reply arrives or a 15-second timeout fires; the body is
			// returned whatever the HTTP status, and only an IOException becomes the 002 error
			// JSON.
			response = client.newCall(request).execute();

			return response.body().string();

		} catch (IOException e) {
			e.printStackTrace();
			return new ContentJson().put("errorCode", "002").put("errorMessage", "Koneksi server gagal").toString();
		}
	}

	/**
	 * Sends content as a JSON body for POST and PUT, or an empty DELETE, and returns the reply
	 * text. POST and PUT need a non-null content, since its string form is both signed and sent.
	 */
	public static String excuteHTTPRequest(String function, ContentJson content, String method) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		OkHttpClient.Builder b 	= new OkHttpClient.Builder();
		b.connectTimeout(15L, TimeUnit.SECONDS);
		b.readTimeout(15L, TimeUnit.SECONDS);
		b.writeTimeout(15L, TimeUnit.SECONDS);
		OkHttpClient client 	= b.build();

		SimpleDateFormat sd 	= new SimpleDateFormat("ddMMyyyy");

		Request.Builder req 	= new Request.Builder().url(Const.HOST + function);
		if(App.storage.getCurrentUser() != null ){
			req.header("token", App.storage.getCurrentUser().getString("session_token"));
		}

		req.header("x-client-time", time_for_api());
		req.header("x-client-build", ""+App.getAppBuild());

		// Only POST and PUT are signed; DELETE and GET carry just the token and client headers.
		if(method.matches(METHOD_POST)) {
			req.addHeader("signature", General.SHA1(General.md5(content.toString() + "YOUR_SIGNATURE_SALT") + sd.format(new Date())));
			req.post(RequestBody.create(content.toString(), MediaType.parse("application/json; charset=utf-8")));
		} else if(method.matches(METHOD_PUT)) {
			req.addHeader("signature", General.SHA1(General.md5(content.toString() + "YOUR_SIGNATURE_SALT") + sd.format(new Date())));
			req.put(RequestBody.create(content.toString(), MediaType.parse("application/json; charset=utf-8")));
		} else if(method.matches(METHOD_DELETE)) {
			req.delete();
		}

		Request request = req.build();

		okhttp3.Response response = null;
		try {
			response = client.newCall(request).execute();

			return response.body().string();

		} catch (IOException e) {
			e.printStackTrace();

			return new ContentJson().put("errorCode", "002").put("errorMessage", "Koneksi server gagal").toString();
		}
	}

	/**
	 * Gives local time as 14 digits ordered year, month, day, hour (24h), minute, second.
	 */
	public static String time_for_api() {
		return DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance()).toString();
	}

	public static class Task extends AsyncTask<Void, String, String> {

		OnTaskFinishListener listenCallback;
		String action;
		String method;
		ContentJson request_body;
		File lampiran;

		public Task(
				String _method,
				String _action,
				OnTaskFinishListener listenCallback) {
			this.listenCallback = listenCallback;
			this.action 	    = _action;
			this.method		    = _method;
		}

        public Task(
				String _method,
                String _action,
                ContentJson request_body,
                OnTaskFinishListener listenCallback) {
            this.listenCallback = listenCallback;
            this.request_body 	= request_body;
            this.action 	    = _action;
            this.method		    = _method;
        }

        /**
         * Both file constructors fix the method to POST, and the method field then goes unused,
         * since a non-null lampiran always picks the multipart variant.
         */
        public Task(
                String _action,
                File _lampiran,
                OnTaskFinishListener listenCallback) {
            this.listenCallback = listenCallback;
            this.action 	    = _action;
            this.method         = HttpConnection.METHOD_POST;
            this.lampiran       = _lampiran;
        }

        public Task(
                String _action,
				ContentJson request_body,
                File _lampiran,
                OnTaskFinishListener listenCallback) {
            this.listenCallback = listenCallback;
            this.request_body   = request_body;
            this.action 	    = _action;
            this.method         = HttpConnection.METHOD_POST;
            this.lampiran       = _lampiran;
        }

        @Override
		protected void onPreExecute() {
			if(listenCallback != null)
				listenCallback.onStart();
		}


		@Override
		protected String doInBackground(Void... params) {
			
			String  result  = null;

			// Without connectivity no request is attempted and the 000 error JSON is returned.
			if(!Connectivity.isConnected(App.context)){
				return new ContentJson().put("errorCode", "000").put("errorMessage", "Tidak terhubung internet").toString();
			} else {
				try {
                    if(lampiran != null) {
                        result = excuteHTTPRequest(action, request_body, lampiran);
                    } else {
                        result = excuteHTTPRequest(action, request_body, method);
                    }

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return new ContentJson().put("errorCode", "000").put("errorMessage", e.getMessage()).toString();
				}catch (NoSuchAlgorithmException e) {
					e.printStackTrace();

					return new ContentJson().put("errorCode", "000").put("errorMessage", e.getMessage()).toString();
				}

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			ContentJson res 	= new ContentJson(result);
			Error err 			= null;

			// An empty or non-JSON reply becomes error 001; otherwise an errorCode field in the
			// reply marks a server error. Listeners get res.toString() rather than the raw result.
			if(result.matches("") || !isValid(result) ){
				err = new Error("001", "Terjadi kesalahan pada server, hubungi Admin.");
			} else if(res.has("errorCode")) {
				err = new Error(res.getString("errorCode"), res.getString("errorMessage"));
			}

			if(listenCallback != null){

				listenCallback.onFinished(res.toString(), err);

				listenCallback.onComplete();
			}
		}

		// Check if String is Valid JSON or not
		public boolean isValid(String json) {
			try {
				new JSONObject(json);
			} catch (JSONException ex) {
				// a JSON array counts as valid as well
				try {
					new JSONArray(json);
				} catch (JSONException ex1) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute once the task is cancelled, so onComplete still fires
			// on this path.
			if(listenCallback != null) {
				listenCallback.onCanceled();
				listenCallback.onComplete();
			}
		}
	}

	/**
	 * Request body that writes a file in 2048-byte chunks and calls the listener with the running
	 * byte count; contentLength reports the file size.
	 */
	public static class CountingFileRequestBody extends RequestBody {

		private static final int SEGMENT_SIZE = 2048;

		private final File file;
		private final ProgressListener listener;
		private final String contentType;

		public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
			this.file 	 	  = file;
			this.contentType  = contentType;
			this.listener 	  = listener;
		}

		@Override
		public long contentLength() {
			return file.length();
		}

		@Override
		public MediaType contentType() {
			return MediaType.parse(contentType);
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			Source source = null;
			try {
				source = Okio.source(file);

				long total 	  = 0;
				long read 	  = 0;

				// Each read moves up to SEGMENT_SIZE bytes into the sink's buffer, and flush
				// pushes them out before progress is reported; a 5000-byte file reports 2048,
				// 4096, then 5000. A read of -1 marks end of file.
				while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
					total += read;
					sink.flush();
					this.listener.transferred(total);
				}
			} finally {
				if (source != null) {
					Util.closeQuietly(source);
				}
			}
		}

		public interface ProgressListener {
			void transferred(long num);
		}
	}
}

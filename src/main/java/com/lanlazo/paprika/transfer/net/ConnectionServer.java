/*
 * Pairs the local side of a transfer handshake with a peer that posts JSON over HTTP. The local
 * side calls buildPassiveResponse with its own state, while each peer POST reaches
 * RecvRequestHandler through handleConnection and is answered by processRequest. The two meet
 * through two single-value slots guarded by one lock: queryResponse carries the local message to
 * the peer's handler, and transferResponse carries the peer's message to the local side. Both
 * replies come from buildResponse, which merges the two messages and lists the files whose URLs
 * were assigned on the first local call.
 */
package com.lanlazo.paprika.transfer.net;

import android.util.Log;

import com.lanlazo.paprika.transfer.http.HttpTransferServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionServer
{
	/**
	 * Local message not yet taken by processRequest; it is set and cleared only under lock.
	 */
	public JSONObject queryResponse;
	/**
	 * Peer message not yet taken by takeTransferResponse; a new offer overwrites one that was
	 * never taken.
	 */
	public JSONObject transferResponse;
	public Lock lock;
	public Condition queryAvailable;
	public Condition transferAvailable;
	public ServerSocket serverSocket;
	public Thread serverThread;
	/**
	 * Built on the first buildPassiveResponse call and reused after that; buildResponse reads it
	 * for every query or transfer reply.
	 */
	public TransferTask.RemoteFile[] fileInfos;

	public void setKey(String key) {
	}

	public void setListener(Object listener) {
	}

	public JSONObject buildPassiveResponse(JSONObject jsonRequest) throws IOException, JSONException
	{
		// Each requested file gets one entry whose URL ends in the start time in seconds plus its
		// index, so a time of 1000 and three files give ids 1000, 1001 and 1002. The port comes
		// from findFreePort, which is queried once per file. Missing sizes become -1 and missing
		// times 0.
		if (fileInfos == null)
		{
			JSONArray requestFiles = jsonRequest.getJSONArray("file");
			fileInfos = new TransferTask.RemoteFile[requestFiles.length()];
			long timestamp = System.currentTimeMillis() / 1000;

			for (int i = 0; i < requestFiles.length(); i++)
			{
				JSONObject file = (JSONObject) requestFiles.get(i);
				fileInfos[i] = new TransferTask.RemoteFile(file.getString("name"),
						String.format(Locale.ENGLISH, "http://{SERVER_ONLY_IP}:%d/api/file/%d",
								HttpTransferServer.findFreePort(), timestamp + i),
						file.optLong("size", -1),
						0,
						file.optInt("time", 0));
			}
		}

		// Offered before any wait, so a peer request already blocked in processRequest can take it
		// and reply.
		offerQueryResponse(jsonRequest);

		JSONObject peerResponse = null;

		String state = jsonRequest.optString("state", null);
		// A local query does not wait for the peer; with no peer message, buildResponse gives its
		// reply the transfer state and the file list.
		if ("transfer".equals(state) || "complete".equals(state))
		{
			peerResponse = takeTransferResponse();
			if (peerResponse == null)
				throw new IOException();
		}

		String peerState = (peerResponse != null) ? peerResponse.optString("state", null) : null;
		// A peer query has already taken the offer above. Wait for the peer's next message, then
		// offer the local one again so that message's wait in processRequest is answered.
		if ("query".equals(peerState))
		{
			peerResponse = takeTransferResponse();
			if (peerResponse == null)
				throw new IOException();

			offerQueryResponse(jsonRequest);
		}

		// The peer message goes second here, so a complete or query state from the peer sets the
		// reply state.
		JSONObject response = buildResponse(jsonRequest, peerResponse);
		if (peerResponse != null)
			response.put("peer_device_id", peerResponse.optString("device_id", null));
		response.put("passive", true);

		return response;
	}

	public static JSONObject processRequest(final ConnectionServer server, JSONObject jsonRequest) throws IOException, JSONException
	{
		JSONObject response = null;

		if (jsonRequest != null)
		{
			server.offerTransferResponse(jsonRequest);

			JSONObject peerResponse = null;

			String state = jsonRequest.optString("state", null);
			// Query and transfer wait up to 30 seconds for the local message. Await runs at most
			// once, so a timeout or a wakeup with no offer leaves null and ends in IOException.
			// Clearing the slot makes one local offer answer exactly one peer request.
			if ("query".equals(state) || "transfer".equals(state))
			{
				server.lock.lock();
				try {
					if (server.queryResponse == null) {
						try {
							server.queryAvailable.await(30, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
					peerResponse = server.queryResponse;
					server.queryResponse = null;
				} finally {
					server.lock.unlock();
				}

				if (peerResponse == null)
					throw new IOException();
			}
			else
			{
				// Any other peer state closes the listening socket; a reply is still built, with
				// no local message.
				server.closeServerSocket();
			}

			response = server.buildResponse(peerResponse, jsonRequest);
			if (peerResponse != null)
				response.put("peer_device_id", peerResponse.optString("device_id", null));
		}

		return response;
	}

	/**
	 * Parallel transfer is on only when both messages ask for it, and no_retry when either does.
	 * State precedence is complete or query in peerResponse, then cancel in either message, then
	 * fail in either, else transfer; for example, request cancel with response transfer gives
	 * cancel. Files are listed only for query and transfer. Each gets a sent value from the size
	 * at the same index of peerResponse's file array, or -1 when that entry has no size.
	 */
	public final JSONObject buildResponse(JSONObject peerRequest, JSONObject peerResponse) throws JSONException
	{
		JSONObject response = new JSONObject();

		response.put("parallel_transfer", peerRequest != null && peerRequest.optBoolean("parallel_transfer", false) && peerResponse != null && peerResponse.optBoolean("parallel_transfer", false));
		response.put("parallel_number", 2);

		response.put("no_retry", peerRequest != null && peerRequest.optBoolean("no_retry", false) || peerResponse != null && peerResponse.optBoolean("no_retry", false));

		String reqState = peerRequest != null ? peerRequest.optString("state", null) : null;
		String resState = peerResponse != null ? peerResponse.optString("state", null) : null;

		String state;

		if ("complete".equals(resState))
			state = "complete";
		else if ("query".equals(resState))
			state = "query";
		else if ("cancel".equals(reqState) || "cancel".equals(resState))
			state = "cancel";
		else if ("fail".equals(reqState) || "fail".equals(resState))
			state = "fail";
		else
			state = "transfer";

		response.put("state", state);

		if ("query".equals(state) || "transfer".equals(state))
		{
			JSONArray files = new JSONArray();
			for (int i = 0; i < fileInfos.length; i++)
			{
				TransferTask.RemoteFile fi = fileInfos[i];
				JSONObject obj = new JSONObject();

				obj.put("name", fi.name);
				obj.put("size", fi.size);
				obj.put("time", fi.time);
				obj.put("url", fi.url);

				if (peerResponse != null && !peerResponse.isNull("file"))
				{
					JSONArray resFiles = peerResponse.getJSONArray("file");
					if (resFiles.length() > i)
						obj.put("sent", ((JSONObject) resFiles.get(i)).optLong("size", -1));
				}

				files.put(obj);
			}
			response.put("file", files);
		}

		return response;
	}
	
	/**
	 * Nulling the field makes repeated calls do nothing; a failed close is only printed and leaves
	 * the field set.
	 */
	public final void closeServerSocket()
	{
		try {
			if (serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ConnectionServer() {
		queryResponse = null;
		transferResponse = null;
		lock = new ReentrantLock();
		queryAvailable = lock.newCondition();
		transferAvailable = lock.newCondition();
	}

	/**
	 * Only POST is accepted; another path is logged but still handled. A body that is missing or
	 * not valid JSON leaves the request null, so processRequest returns null and the reply gets no
	 * entity. A JSONException while building the reply is only printed.
	 */
	public class RecvRequestHandler implements HttpRequestHandler
	{
		@Override
		public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
			String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			if (!method.equals("POST"))
				throw new IOException(method + " method not supported");

			String target = request.getRequestLine().getUri();

			if (!"/api/recv".equals(target)) {
				Log.e(RecvRequestHandler.class.getName(), "Wrong request: " + target);
			}

			JSONObject jsonRequest = null;

			if (request instanceof HttpEntityEnclosingRequest)
			{
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

				try {
					jsonRequest = new JSONObject(EntityUtils.toString(entity));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try
			{
				JSONObject jsonResponse = processRequest(ConnectionServer.this, jsonRequest);
				if (jsonResponse != null)
				{
					response.setEntity(new StringEntity(jsonResponse.toString(), "UTF-8"));
					response.setHeader("Content-Type", "application/json");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves exactly one request on the accepted socket with a 5000 ms read timeout, then closes
	 * the socket. HttpException is rethrown as IOException, and the connection is closed in
	 * finally even when handling throws.
	 */
	public final void handleConnection(Socket socket) throws IOException {
		// Set up HTTP protocol processor for incoming connections
		BasicHttpProcessor inhttpproc = new BasicHttpProcessor();
		inhttpproc.addInterceptor(new ResponseDate());
		inhttpproc.addInterceptor(new ResponseServer());
		inhttpproc.addInterceptor(new ResponseContent());
		inhttpproc.addInterceptor(new ResponseConnControl());

		// Set up the HTTP service
		HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
		reqistry.register("*", new RecvRequestHandler());
		HttpService httpService = new HttpService(
				inhttpproc,
				new DefaultConnectionReuseStrategy(),
				new DefaultHttpResponseFactory());
		httpService.setHandlerResolver(reqistry);

		// Set up the connection parameters
		HttpParams params = new BasicHttpParams();
		params
				.setIntParameter("http.socket.timeout", 5000)
				.setBooleanParameter("http.connection.stalecheck", false)
				.setBooleanParameter("http.tcp.nodelay", false);

		DefaultHttpServerConnection conn = null;
		try {
			conn = new DefaultHttpServerConnection();

			conn.bind(socket, params);

			HttpContext context = new BasicHttpContext(null);
			try {
				httpService.handleRequest(conn, context);
			} catch (HttpException e) {
				throw new IOException(e.getMessage());
			}
			socket.close();
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Waits once for up to ten minutes, then returns the slot's value and clears it; null means
	 * nothing arrived. An interrupt is rethrown unchecked.
	 */
	public final JSONObject takeTransferResponse()
	{
		lock.lock();
		try {
			if (transferResponse == null) {
				try {
					transferAvailable.await(10 * 60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			JSONObject result = transferResponse;
			transferResponse = null;

			return result;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Replaces any message not yet taken and wakes one waiter; signal requires the lock to be
	 * held.
	 */
	public final void offerTransferResponse(JSONObject response)
	{
		lock.lock();
		try {
			transferResponse = response;
			transferAvailable.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same as offerTransferResponse, but for the slot processRequest waits on.
	 */
	public final void offerQueryResponse(JSONObject response)
	{
		lock.lock();
		try {
			queryResponse = response;
			queryAvailable.signal();
		} finally {
			lock.unlock();
		}
	}
}

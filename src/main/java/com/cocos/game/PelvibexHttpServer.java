/*
 * Runs a small HTTP server on the loopback interface that lets a local client send JSON events to
 * the game script. startHttpServerWithPort tries successive ports. The first bind that succeeds
 * starts a thread running acceptLoop and reports the URL to script as onGetLocalServerBack; an
 * empty URL means every port failed. Connections are handled one at a time on that thread: only
 * POST is accepted, the body is read by Content-Length, URL-decoded and parsed as JSON, and
 * processReqData turns QUIT and START_LIVE events into script notifications and a JSON reply.
 * onCloseServer stops the loop by closing the socket and interrupting the thread.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PelvibexHttpServer {
  private Thread listeningThread = null;
  private int nCurPort = 0;
  private String sTargetUrl = "";
  private String _Tag = "PelvibexHttpServer";
  private ServerSocket serverSocket;

  /**
   * Handles each connection fully before accepting the next one. A blocked accept does not wake up
   * on interrupt alone. Closing the socket makes it throw, and the loop then checks the interrupt
   * flag.
   */
  private void acceptLoop(int port) {
    // A local copy, so the loop keeps its socket even after onCloseServer sets the field to null.
    ServerSocket server = serverSocket;
    while (!Thread.currentThread().isInterrupted()) {
      try {
        Log.d(_Tag, "[live]Threa000：" + port);
        Socket socket = server.accept();
        if (!Thread.currentThread().isInterrupted()) {
          Log.d(_Tag, "[live]Threa111d");
          handleConnection(socket);
          Log.d(_Tag, "[live]Threa122d");
        } else {
          break;
        }
      } catch (IOException e) {
        // 如果是因为 Socket 关闭而抛出的异常，我们可以忽略它
        Log.d(_Tag, "[live]Threa133d");
        e.printStackTrace();
      }
    }

    // 监听线程结束
    Log.d("PelvibexHttpServer", "[live]Threa00022222");
  }

  private void handleConnection(Socket socket) {
    try {
      InputStream inputStream = socket.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      String requestLine = reader.readLine();
      Log.d(_Tag, requestLine == null ? "handleConnection:requestLine:null" : "handleConnection:requestLine:" + requestLine);
      if (requestLine == null) {
        socket.close();
        return;
      }

      // 解析请求方法和路径
      String[] parts = requestLine.split(" ");
      // A request line such as "POST /event HTTP/1.1" splits into three parts; any other method or
      // a short line gets 405.
      if (parts.length >= 3 && "POST".equals(parts[0])) {
        // 读取请求头并找到请求正文的长度
        List<String> requestHeaders = new ArrayList<>();
        String header;
        // Headers run until the first empty line, which ends the header block in HTTP.
        while ((header = reader.readLine()) != null && !header.isEmpty()) {
          requestHeaders.add(header);
        }
        int contentLength = 0;
        for (String requestHeader : requestHeaders) {
          // The match ignores case and the first Content-Length header wins. A value that cannot
          // be parsed becomes -1 and gets 400. A missing header leaves 0, so the body is empty,
          // JSON parsing fails, and the reply is also 400.
          if (requestHeader.regionMatches(true, 0, "Content-Length:", 0, "Content-Length:".length())) {
            try {
              contentLength = Integer.parseInt(requestHeader.substring("Content-Length:".length()).trim());
            } catch (NumberFormatException e) {
              contentLength = -1;
            }
            break;
          }
        }
        if (contentLength < 0) {
          sendErrorResponse(socket, 400, "Invalid Content-Length");
          return;
        }

        // 读取请求正文数据为JSON字符串
        StringBuilder requestBody = new StringBuilder();
        // Never allocates more than 8192 chars; a zero length gives an empty buffer and the read
        // loop is skipped.
        char[] requestBodyChars = new char[Math.min(contentLength, 8192)];
        int remaining = contentLength;
        while (remaining > 0) {
          int n = reader.read(requestBodyChars, 0, Math.min(remaining, requestBodyChars.length));
          if (n <= 0) {
            break;
          }
          requestBody.append(requestBodyChars, 0, n);
          // Content-Length counts bytes, the reader gives chars.
          remaining -= new String(requestBodyChars, 0, n).getBytes(StandardCharsets.UTF_8).length;
        }
        String requestText = requestBody.toString();
        String decodedRequestText = null;
        JSONObject requestJson = null;
        try {
          // The body is URL-decoded before parsing, so '+' becomes a space and %XX sequences are
          // expanded. A malformed % sequence throws IllegalArgumentException and gets a 400 reply.
          decodedRequestText = URLDecoder.decode(requestText, "UTF-8");
          Log.d(_Tag, decodedRequestText == null ? "handleConnection:requestText:null" : ("handleConnection:requestText:" + decodedRequestText));
          requestJson = new JSONObject(decodedRequestText);
        } catch (org.json.JSONException | IllegalArgumentException e) {
          e.printStackTrace();
          sendErrorResponse(socket, 400, "Invalid JSON format");
          return;
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          sendErrorResponse(socket, 400, "Invalid JSON format 11");
        }
        // 使用HTTP正文数据
        // 在这里进行处理逻辑，根据正文数据生成返回结果的JSON对象
        JSONObject responseJson = processReqData(requestJson);
        // 构建响应数据
        String response = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: " + responseJson.toString().getBytes(StandardCharsets.UTF_8).length + "\r\n" +
                "\r\n" +
                responseJson.toString();

        // The 200 reply carries a Content-Length counted in UTF-8 bytes of the JSON, not in chars.
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(response.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
      } else {
        sendErrorResponse(socket, 405, "Method Not Allowed");
      }

      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
      // sendErrorResponse catches its own I/O errors, so a broken socket here only produces log
      // output.
      sendErrorResponse(socket, 406, "request deal error!!!");
    }
  }

  /**
   * For "end", the close message goes out right away on the calling listening thread. The script
   * event {"type":..., "value":...} is posted to the game thread afterwards.
   */
  private void noticeCocosStartEndEvent(String type, String curLiveLocalServerUrl){
    Log.d(_Tag, "noticeCocosStartEndEvent:00:"+type+"   "+curLiveLocalServerUrl);
    if(type.equals("end")){
      sendCustomEvent(type);
    }

    CocosHelper.runOnGameThread(new Runnable() {
      @Override
      public void run() {
        JSONObject jsonData = new JSONObject();
        try {
          jsonData.put("type", type);
          jsonData.put("value", curLiveLocalServerUrl);
        } catch (JSONException e) {
        }
        String eventString = jsonData.toString();
        JsbBridgeWrapper.getInstance().dispatchEventToScript("onPelvibexLiveStartEndBack", eventString);
        Log.d(_Tag, "noticeCocosStartEndEvent::"+curLiveLocalServerUrl);
      }
    });
  }
  /**
   * QUIT replies with quitType "quit" and quitUnity false, and notifies "end" with the optional
   * "ret" text. START_LIVE echoes liveLocalServer as startHost and notifies "open". Every reply
   * includes the request under "req". If "data" is not an object, the reply is {"error":"Invalid
   * request data"}, still sent with status 200.
   */
  private JSONObject processReqData(JSONObject jsonObject) {
    try {
      JSONObject responseJson = new JSONObject();
      // 在这里检查请求JSON数据中的字段并进行处理
      if(jsonObject.has("type") && jsonObject.has("data")){
        String type = jsonObject.getString("type");
        if(type.equals("NORMAL")){
          JSONObject jsonData = jsonObject.getJSONObject("data");
          if(jsonData.has("eventName")){
            String eventName = jsonData.getString("eventName");
            if(eventName.equals("QUIT")){
              responseJson.put("quitType","quit");
              responseJson.put("quitUnity",false);

              String reqVal = "";
              if(jsonData.has("ret")){
                reqVal = jsonData.getString("ret");
              }
              noticeCocosStartEndEvent("end", reqVal);
            }else if(jsonData.getString("eventName").equals("START_LIVE")){
              // 获取本地服务器地址 请求正文：{"eventName":"START_LIVE","liveLocalServer":"http://127.0.0.1:54488"}
              String reqVal = "";
              if(jsonData.has("liveLocalServer")){
                reqVal = jsonData.getString("liveLocalServer");
                responseJson.put("startHost", reqVal);
              }
              noticeCocosStartEndEvent("open", reqVal);
            }
          }
        }
      }
      responseJson.put("req",jsonObject);
      // 根据参数和逻辑构建响应JSON数据
      Log.d(_Tag, "processReqData:responseJson:"+responseJson.toString());
      return responseJson;
    } catch (JSONException e) {
      e.printStackTrace();
      try {
        JSONObject errorResponseJson = new JSONObject();
        errorResponseJson.put("error", "Invalid request data");
        return errorResponseJson;
      } catch (JSONException ex) {
        ex.printStackTrace();
        return null;
      }
    }
  }

  private void sendCustomEvent(String eventData) {
      if(eventData == null)return;
    Log.d(_Tag, "sendCustomEvent::" +eventData);
    if(eventData.equals("end")){   // unit 关闭
      AppActivity.sendUnityCloseMessage();
    }
  }

  /**
   * The reply has no Content-Length, so closing the socket is what ends the body. The message text
   * goes into the JSON unescaped.
   */
  private void sendErrorResponse(Socket socket, int statusCode, String message) {
    try {
      String response = "HTTP/1.1 " + statusCode + " " + message + "\r\n" +
              "Content-Type: application/json; charset=utf-8\r\n" +
              "\r\n" +
              "{\"error\": \"" + message + "\"}";

      OutputStream outputStream = socket.getOutputStream();
      outputStream.write(response.getBytes(StandardCharsets.UTF_8));
      outputStream.flush();
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Binds with a backlog of 50 on the loopback address only, so other devices cannot connect. If
   * the bind fails, it calls onCloseServer, which closes whatever socket and thread the fields
   * still hold.
   */
  private boolean tryStartServer(final int startPort) {
    boolean isServerStart = true;
    try {
      serverSocket = new ServerSocket(startPort, 50, InetAddress.getLoopbackAddress());
      this.nCurPort = startPort;
      this.sTargetUrl = "http://127.0.0.1:"+ startPort;
      Log.d(_Tag, "startHttpServerWithPort:url:" + this.sTargetUrl);

      listeningThread = new Thread(() -> acceptLoop(startPort));
      listeningThread.start();


      // Script is told the URL only after the listening thread is running.
      noticeCocosHttpTarget(sTargetUrl);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      isServerStart = false;
    }
    if(!isServerStart){
      Log.d(_Tag, "startHttpServerWithPort:端口号失败，关闭掉:"+startPort);
      onCloseServer();
    }
    return false;
  }

  public String getCurServerUrl(){
    return sTargetUrl;
  }

  public void noticeCocosHttpTarget(String url) {
    Log.d("PelvibexHttpServer", "startHttpServerWithPort:cocos:"+url);
    CocosHelper.runOnGameThread(new Runnable() {
      @Override
      public void run() {
        JSONObject jsonData = new JSONObject();
        try {
          jsonData.put("type", "httpstart");
          jsonData.put("value", url);
        } catch (JSONException e) {
        }
        String eventString = jsonData.toString();
        JsbBridgeWrapper.getInstance().dispatchEventToScript("onGetLocalServerBack", eventString);
      }
    });
  }

  /**
   * Closes the socket first so a blocked accept throws and returns; the interrupt then stops
   * acceptLoop from waiting again.
   */
  public void onCloseServer(){
    Log.d(_Tag, "onCloseServer");
    try {
      // 关闭 ServerSocket
      if (serverSocket != null) {
        serverSocket.close();
        serverSocket = null;
      }
      // 终止监听线程
      if (listeningThread != null) {
        listeningThread.interrupt();
        listeningThread = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Tries port, port+1, and so on up to port+totalCount-1, e.g. 54488 with a count of 3 tries
   * 54488 to 54490, and returns true on the first bind. If every port fails, or totalCount is 0 or
   * less, it returns false and reports an empty URL to script.
   */
  public boolean startHttpServerWithPort(int port, int totalCount) {
    Log.d(_Tag, "startHttpServerWithPort:start:"+port);
    boolean isServerStart = false;
    for (int i =0; i<totalCount; i++){
      isServerStart = tryStartServer((port+i));
      if(isServerStart){
        return isServerStart;
      }
    }
    noticeCocosHttpTarget("");
    return isServerStart;
  }
}

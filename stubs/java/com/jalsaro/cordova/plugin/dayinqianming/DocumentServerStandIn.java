// Stand-in for the document server that MyPaintActivity talks to (outside, not to be had):
// GET page N of a document as a PNG image, POST the signature files as multipart/form-data.
package com.jalsaro.cordova.plugin.dayinqianming;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DocumentServerStandIn {
    public final List<byte[]> files = new ArrayList<byte[]>();
    public volatile String query; // of the last upload
    final HttpServer server;
    final int pages;

    public DocumentServerStandIn(int pageCount) throws IOException {
        pages = pageCount;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                int no = Integer.parseInt(ex.getRequestURI().getQuery().substring(3));
                if (no < 1 || no > pages) {
                    answer(ex, 404, new byte[0]);
                    return;
                }
                Bitmap b = Bitmap.createBitmap(640, 900, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.drawColor(Color.WHITE);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setTextSize(44);
                c.drawText("文书 第 " + no + " 页 / 共 " + pages + " 页", 40, 90, p);
                for (int y = 160; y < 860; y += 40)
                    c.drawLine(40, y, 600, y, p);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, png);
                answer(ex, 200, png.toByteArray());
            }
        });
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                query = ex.getRequestURI().getQuery();
                String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                int n = 0;
                for (String part : body.split(Pattern.quote(boundary))) {
                    int i = part.indexOf("\r\n\r\n");
                    if (i > 0 && part.substring(0, i).contains("filename=")) {
                        files.add(part.substring(i + 4, part.length() - 2).getBytes("ISO-8859-1"));
                        n++;
                    }
                }
                answer(ex, 200, ("{\"Success\":" + (n > 0) + "}").getBytes());
            }
        });
        server.start();
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page?no=";
    }

    public String postUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload?page={0}&x={1}&y={2}&w={3}&h={4}&feature={5}";
    }

    public void stop() {
        server.stop(0);
    }
}

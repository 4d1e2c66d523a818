// Stand-in for the game's order server, which cannot be had here: a small HTTP server on loopback
// that takes the form fields WDJPlatform posts. model=1 issues a payId for a valid order,
// model=2 reports the status of the payIds it knows; anything else gets HTTP 400. A new order
// stays at status 3 (in progress) until setStatus, the payment provider's notice, changes it.
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderServer
{
    // The form of each issued order (with its payId), and the payIds field of each status query.
    public final List<Map<String, String>> mOrders = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<String> mPolls = new CopyOnWriteArrayList<String>();
    private final Map<String, Integer> mStatus = new ConcurrentHashMap<String, Integer>();
    private final HttpServer mServer;

    /** Starts on a free loopback port; getURL() is the address to post to. */
    public OrderServer() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/order", this::handle);
        mServer.start();
    }

    public String getURL()
    {
        return "http://localhost:" + mServer.getAddress().getPort() + "/order";
    }

    public void setStatus(String payId, int status)
    {
        mStatus.put(payId, status);
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
        {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }

        String reply = null;
        try
        {
            if ("1".equals(form.get("model")))
            {
                JSONObject json = new JSONObject();
                if (isOrder(form))
                {
                    String payId = UUID.randomUUID().toString().replace("-", "");
                    mStatus.put(payId, 3);
                    form.put("payId", payId);
                    mOrders.add(form);
                    json.put("payId", payId);
                }
                else
                {
                    json.put("error", "bad order");
                }
                reply = json.toString();
            }
            else if ("2".equals(form.get("model")) && form.get("payIds") != null)
            {
                mPolls.add(form.get("payIds"));
                JSONArray json = new JSONArray();
                for (String payId : form.get("payIds").split(","))
                {
                    if (mStatus.containsKey(payId))
                    {
                        json.put(new JSONObject().put("payId", payId).put("status", mStatus.get(payId)));
                    }
                }
                reply = json.toString();
            }
        }
        catch (Exception e)
        {
            reply = null;
        }

        byte[] body = (reply == null ? "bad request" : reply).getBytes("UTF-8");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static boolean isOrder(Map<String, String> form)
    {
        try
        {
            Float.parseFloat(form.get("price"));
            return form.get("itemid") != null && !form.get("itemid").isEmpty();
        }
        catch (Exception e)
        {
            return false;
        }
    }
}

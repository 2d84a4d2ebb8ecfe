// Stand-in for the framework's ResultMessage, written from this module's calls: the JSON answer
// {"result":..,"message":..} of a form method that writes its own response.
package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

public class ResultMessage {
    private boolean result;
    private String message = "";
    private Object data;

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public ResultMessage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("result", result);
        map.put("message", message);
        if (data != null)
            map.put("data", data);
        return new Gson().toJson(map);
    }
}

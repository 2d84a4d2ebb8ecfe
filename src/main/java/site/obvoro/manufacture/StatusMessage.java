/*
 * Keeps two string-keyed maps: a status table, filled by the constructor, that maps the codes
 * "-1", "0" and "1" to result messages, and a message map that add() fills and getJSON() turns
 * into JSON with Jackson.
 */
package site.obvoro.manufacture;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class StatusMessage {
    
    //构造方法初始化数据
    private Map<String, Object> status = new HashMap<>();
    private Map<String, Object> meg = new HashMap<>();
    public StatusMessage() {
        status.put("-1", "成功作废单据！");
        status.put("0", "成功撤销单据！");
        status.put("1", "成功生效单据！");
    }
    
    public Map<String, Object> getStatus() {
        return status;
    }
    
    public void add(String filed, Object value) {
        meg.put(filed,value);
    }
    
    /**
     * Only the message map is serialized, so the status table never appears in the output.
     */
    public String getJSON() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(meg);
    }
    
    
}

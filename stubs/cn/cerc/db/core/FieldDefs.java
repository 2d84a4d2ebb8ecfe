// Stand-in for the framework's FieldDefs, written from this module's calls: the ordered field
// list of a record or data set.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDefs implements Iterable<FieldMeta> {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldDefs add(String... codes) {
        for (String code : codes)
            add(code);
        return this;
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }

    public void delete(String code) {
        items.remove(code);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }
}

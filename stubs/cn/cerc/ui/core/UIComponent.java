// Stand-in for the framework's UIComponent, written from this module's calls: a part of a page
// with its child parts, written as HTML.
package cn.cerc.ui.core;

import cn.cerc.mis.core.HtmlWriter;

import java.util.ArrayList;
import java.util.List;

public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String id;
    private String cssClass;
    private String cssStyle;
    private boolean visible = true;

    public UIComponent() {
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    public void addComponent(UIComponent child) {
        if (!components.contains(child))
            components.add(child);
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public UIComponent setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** id, class and style attributes, with a leading space. */
    protected String attrs() {
        StringBuilder sb = new StringBuilder();
        if (id != null)
            sb.append(" id=\"").append(HtmlWriter.escape(id)).append('"');
        if (cssClass != null)
            sb.append(" class=\"").append(HtmlWriter.escape(cssClass)).append('"');
        if (cssStyle != null)
            sb.append(" style=\"").append(HtmlWriter.escape(cssStyle)).append('"');
        return sb.toString();
    }

    public void output(HtmlWriter html) {
        for (UIComponent child : components)
            if (child.isVisible())
                child.output(html);
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    private final java.util.Map<String, String> cssProperties = new java.util.LinkedHashMap<>();

    /** An attribute of the part's tag (as autocomplete, onclick). */
    public UIComponent setCssProperty(String key, String value) {
        cssProperties.put(key, value);
        return this;
    }

    public java.util.Map<String, String> getCssProperties() {
        return cssProperties;
    }

    public void remove(UIComponent child) {
        components.remove(child);
        if (child.owner == this)
            child.owner = null;
    }
}

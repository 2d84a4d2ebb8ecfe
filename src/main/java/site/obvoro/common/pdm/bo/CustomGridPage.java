/*
 * Page shown for grid customisation. It only tells the user that the columns follow the grid
 * definition and offers a button back to the owner page.
 */
package site.obvoro.common.pdm.bo;

import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 表格自定义页面：用户的表格设置未保存，显示说明并回到所属页面
 */
public class CustomGridPage extends UICustomPage {
    /**
     * Stays "" unless setOwnerPage is called before call, and that value becomes the back button's
     * target.
     */
    private String ownerPage = "";

    public CustomGridPage(CustomForm form) {
        super(form);
        getHeader().setPageTitle("表格自定义");
    }

    public void addMenuPath(String url, String name) {
        getHeader().addLeftMenu(url, name);
    }

    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    public void setAction(String action) {
    }

    public void call() {
        setMessage("表格栏位依表格定义显示");
        getFooter().addButton("返回", ownerPage);
    }
}

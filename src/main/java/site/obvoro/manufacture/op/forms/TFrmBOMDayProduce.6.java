package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.BomStaffCode;
import site.obvoro.common.admin.options.user.OPDefaultMachineHead;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {
	public void importFromWP() throws IOException {
		JspPageDialog jspPage = new JspPageDialog(this);
		Map<String, Object> map = new HashMap<>();
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
				MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importWP");
				BOMDayProduceRecord obj = new BOMDayProduceRecord(this)
		) {
			String tbNo = jspPage.getValue(buff, "tbNo");
			StringBuilder msg = new StringBuilder();

			DataSet dsOP = obj.open(tbNo);
			FastDate tbDate = dsOP.head().getFastDate("TBDate_");
			String[] products = getRequest().getParameterValues("products");
			String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
			String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

			if (products == null) {
				map.put("msg", "提交的数据为空！");
				this.getResponse().getWriter().print(new Gson().toJson(map));
				return;
			}

			String defalutStaffCode = BomStaffCode.value(this);
			String machineHead = OPDefaultMachineHead.value(this);
			for (String item : products) {
				String ordNo = "";
				String ordIt = "";
				String procCode = "";
				String wkNo = "";
				String[] items = item.split("=");
				if (items.length > 3) {
					wkNo = items[3];
				}
				if (items.length > 2) {
					procCode = items[2];
				}
				if (items.length > 1) {
					ordIt = items[1];
				}
				if (items.length > 0) {
					ordNo = items[0];
				}

				//查询待报工单据
				DataRow headIn = new DataRow()
						.setValue("TBNo_", ordNo)
						.setValue("It_", ordIt)
						.setValue("ProcCode_", procCode)
						.setValue("WKNo_",wkNo)
						.setValue("DeptCode_", buff.getString("deptCode"));
				if (!"".equals(bomBuff.getString("showAll"))) {
					headIn.setValue("ShowAll", bomBuff.getString("showAll"));
				}
				headIn.setValue("SearchWK", true);
				ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
				if (svr.isFail()) {
					map.put("msg", svr.message());
					this.getResponse().getWriter().print(new Gson().toJson(map));
					return;
				}

				DataSet data = svr.dataOut();
				if (dsOP.locate("WPNo_;ProcCode_", wkNo, procCode)) {
					msg.append(String.format("派工单号%s已经添加，不允许重复添加！<br/>", escapeHtml(wkNo)));
				} else {
					//计算迟损天
					int diff = tbDate.subtract(Datetime.DateType.Day, data.getFastDate("WKDate_"));
					int produceDay = data.getInt("DeliveryCycle_");
					int sunDayCount = 0;
					for (int i = 1; i <= diff; i++) {
						String day = getWeekOfDate(data.getFastDate("WKDate_").inc(Datetime.DateType.Day, i).asBaseDate());
						if ("星期日".equals(day)) {
							sunDayCount += 1;
						}
					}
					int overDays = diff - produceDay - sunDayCount;

					dsOP.append();
					dsOP.copyRecord(data.current(), sourceFields, targetFields);
					dsOP.setValue("CorpNo_", getCorpNo());
					dsOP.setValue("TBNo_", tbNo);
					dsOP.setValue("It_", dsOP.recNo());
					dsOP.setValue("Final_", false);
					dsOP.setValue("Num_", 0);
					dsOP.setValue("SrcapNum_", 0);
					dsOP.setValue("OutNum_", 0);

					if (dsOP.isNull("ProcCode_")) {
						dsOP.setValue("ProcCode_", "");
					}
					if (dsOP.isNull("OriUP_")) {
						dsOP.setValue("OriUP_", 0);
					}
					dsOP.setValue("Amount_", 0);
					if (dsOP.getDouble("Rate1_") == 0) {
						dsOP.setValue("Rate1_", 1);
					}
					dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
					dsOP.setValue("Num2_", data.getDouble("Num2_"));
					dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
					dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
					dsOP.setValue("Technician_", data.getString("Technician_"));
					dsOP.setValue("Remark_", wkNo);//插入来源单号
					dsOP.setValue("WPNo_", wkNo);//插入来源单号
					dsOP.setValue("OverDays_", overDays < 0 ? 0 : overDays);//异常天数
					dsOP.setValue("StaffCodes_", defalutStaffCode);//默认人员代码
					dsOP.setValue("MachineHead_", machineHead);//默认机头
				}
			}

			if (!obj.modify()) {
				map.put("msg", obj.getMessage());
				this.getResponse().getWriter().print(new Gson().toJson(map));
				return;
			}

			if (!"".equals(msg.toString())) {
				map.put("msg", msg + "添加成功！");
			} else {
				map.put("msg", "添加成功！");
			}

			// 记忆订单数量
			Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
			map.put("num", dsOP.size());
			map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
			if (bomBuff.hasValue("redirectPage")) {
				map.put("url", bomBuff.getString("redirectPage"));
				bomBuff.setValue("redirectPage", "");
			}
			this.getResponse().getWriter().print(new Gson().toJson(map));
		}
	}

	/**
	 * 根据日期 找到对应的星期几
	 *
	 * @param date 日期
	 * @return String 返回星期的名称
	 */
	private String getWeekOfDate(Date date) {
		String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) {
			w = 0;
		}

		return weekDays[w];
	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public IPage importSrcap() {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
		header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
		header.setPageTitle("报废录入");

		UIFooter footer = jspPage.getFooter();
		footer.setCheckAllTargetId("chkPartCode");
		footer.addButton("加入", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OP.name(), TBType.OP.name()));

		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine("查询本报工部门历史报工明细，导入报工单，录入报废数量与负数转出数量");

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importSrcap");
			 MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")
		) {
			jspPage.addScriptCode(html -> html.println("trCheck();"));

			BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

			String deptCode = jspPage.getValue(modifyBuff, "deptCode");
			String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);

			// 在此处搜索框布置
			VuiForm search = new VuiForm(jspPage.getContent());
			DataRow dataIn = new DataRow();
			search.action("TFrmBOMDayProduce.importSrcap").buffer(buff).dataRow(dataIn).strict(false);
			int display = ViewDisplay.默认隐藏.ordinal();
			search.templateId(this.getClass().getSimpleName() + "_importSrcap_search");
			if (!isPhone()) {
				display = ViewDisplay.选择显示.ordinal();
				search.templateId(this.getClass().getSimpleName() + "_importSrcap_search_pc");
			}
			SsrFormStyleDefault formStyle = search.defaultStyle();
			search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")));//搜索框

			search.addBlock(formStyle.getString("报工部门", "DeptName").readonly(true));//换成部门汉字
			search.dataRow().setValue("DeptName", deptName);
			search.buffer().setValue("DeptName", deptName);

			search.addBlock(formStyle.getDateRange("报工起始", "TBDate_From", "TBDate_To")
					.placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);//日期控件
			dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
			dataIn.setValue("TBDate_To", new FastDate());

			search.addBlock(formStyle.getString("订单单号", "OrdNo_"))
					.display(display);

			//制程名称
			search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog").field("ProcCode_,ProcName_"))
					.display(0);

			search.addBlock(formStyle.getString("管理编号", "ManageNo_")
					.autofocus(true));


			search.loadConfig(this);
			search.readAll(this.getRequest(), "submit");
			String submit = getRequest().getParameter("submit");

			String pageNo = this.getRequest().getParameter("pageno");
			if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
				DataRow headIn = new DataRow();
				headIn.copyValues(search.dataRow());
				headIn.setValue("DeptCode_", deptCode);

				// 执行搜索
				ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				}
				DataSet dataOut = svr.dataOut();

				DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

				//选择
				AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
				select.createText((record, html) -> {
					String ordNo = record.getString("OrdNo_");
					String it = record.getString("OrdIt_");
					html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>", ordNo, it, record.getString("ProcCode_"), deptCode);
				});

				//项次
				ItField it = new ItField(grid);
				TBLinkField col1 = new TBLinkField(grid, "报工单号", "TBNo_", "It_");
				DateField col2 = new DateField(grid, "报工日期", "TBDate_");
				DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
				col3.setShortName("");
				StringField col4 = new StringField(grid, "单位", "Unit_", 3);
				StringField col5 = new StringField(grid, "制程", "ProcName_", 4);
				DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_");
				DoubleField col7 = new DoubleField(grid, "单价", "OriUP_");
				StringField col8 = new StringField(grid, "作业员", "WatchStaffName_", 4);

				if (this.getClient().isPhone()) {
					grid.addLine().addItem(select, it, col3);
					grid.addLine().addItem(col1, col2).setTable(true);
					grid.addLine().addItem(col4, col5).setTable(true);
					grid.addLine().addItem(col6, col7).setTable(true);
					grid.addLine().addItem(col8).setTable(true);
				}
			}
		}
		return jspPage;
	}

	/**
	 * 导入报废录入数据
	 *
	 * @throws IOException 输出结果失败时
	 */
	public void importSrcapData() throws IOException {
		JspPageDialog jspPage = new JspPageDialog(this);
		Map<String, Object> map = new HashMap<>();
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
			try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
				String tbNo = jspPage.getValue(buff, "tbNo");
				StringBuilder msg = new StringBuilder();
				DataSet dsOP = obj.open(tbNo);

				String[] products = getRequest().getParameterValues("products");
				String[] sourceFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "MakeUP_", "Rate1_", "Remark_"};
				String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

				if (products == null) {
					map.put("msg", "提交的数据为空！");
					this.getResponse().getWriter().print(new Gson().toJson(map));
					return;
				}

				for (String item : products) {
					String[] items = item.split("`");
					String ordNo = items[0];
					String ordIt = items[1];
					String procCode = items[2];
					String deptCode = items[3];

					if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
						msg.append(String.format("%s 单序 %s 制程 %s 已经存在，不允许添加！<br/>", escapeHtml(ordNo),
								escapeHtml(ordIt), escapeHtml(procCode)));
					} else {
						DataRow headIn = new DataRow()
								.setValue("OrdNo_", ordNo)
								.setValue("OrdIt_", ordIt)
								.setValue("ProcCode_", procCode)
								.setValue("DeptCode_", deptCode);
						ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
						if (svr.isFail()) {
							map.put("msg", svr.message());
							this.getResponse().getWriter().print(new Gson().toJson(map));
							return;
						}

						DataSet data = svr.dataOut();
						dsOP.append();
						dsOP.copyRecord(data.current(), sourceFields, targetFields);
						dsOP.setValue("CorpNo_", getCorpNo());
						dsOP.setValue("TBNo_", tbNo);
						dsOP.setValue("TB_", TBType.OP.name());
						dsOP.setValue("It_", dsOP.recNo());
						dsOP.setValue("Final_", false);
						dsOP.setValue("Num_", 0);
						dsOP.setValue("SrcapNum_", 0);
						dsOP.setValue("OutNum_", 0);

						if (dsOP.isNull("ProcCode_")) {
							dsOP.setValue("ProcCode_", "");
						}
						if (dsOP.isNull("OriUP_")) {
							dsOP.setValue("OriUP_", 0);
						}
						dsOP.setValue("Amount_", 0);
						if (dsOP.getDouble("Rate1_") == 0) {
							dsOP.setValue("Rate1_", 1);
						}
						dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
						dsOP.setValue("Num2_", data.getDouble("Num2_"));

						dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
						dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
						dsOP.setValue("Technician_", data.getString("Technician_"));
					}
				}

				if (!obj.modify()) {
					map.put("msg", obj.getMessage());
					this.getResponse().getWriter().print(new Gson().toJson(map));
					return;
				}

				if (!"".equals(msg.toString())) {
					map.put("msg", msg + "添加成功！");
				} else {
					map.put("msg", "添加成功！");
				}

				//记忆订单数量
				Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
				map.put("num", dsOP.size());
				map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
				this.getResponse().getWriter().print(new Gson().toJson(map));
			}
		}
	}
}

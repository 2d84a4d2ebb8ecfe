/*
 * Web service that gathers the production-plan operations under one endpoint. Each method builds a
 * new handler from the caller's handle, runs execute on the input and returns its result
 * unchanged, so nothing carries over between calls. The operations cover order searches, changes
 * to make quantities and dates, batch scheduling, merging MK orders, converting to purchasing and
 * closing. They also add, edit and delete order material lists and their purchase flags, and
 * search, add, edit, delete, price, split and print dispatch details.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;

@WebService(describe = "生产计划与制令用料管理")
public class TAppMakePlan implements IService {

	@WebMethod(" 查询：所有的标识为待派工的订单明细")
	public DataSet searchMake(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakePlan_Search(handle).execute(dataIn);
	}

	@WebMethod(" 查询：所有待派工的订单明细")
	public DataSet searchAllNotWork(IHandle handle, DataSet dataIn) throws ServiceException {
		// Declares only ServiceException, unlike most neighbours, so this handler's execute cannot
		// throw the checked DataException.
		return new MakePlan_SearchAllNotWork(handle).execute(dataIn);
	}

	@WebMethod(" 生产计划：变更制令数量、转单状态")
	public DataSet updateMakeNum(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakePlan_modify(handle).execute(dataIn);
	}

	@WebMethod(" 生产计划：更新生产交期")
	public DataSet updateMakeDate(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		// The reply carries only state 1 and no rows, so a caller must query again to see the
		// stored dates.
		return new MakePlan_updateMakeDate(handle).execute(dataIn);
	}

	@WebMethod(" 生产计划：批次排产")
	public DataSet batchMake(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakePlan_batchMake(handle).execute(dataIn);
	}

	@WebMethod(" 生产计划：查询合并MK明细")
	public DataSet searchMergeMKDetails(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		// The head must hold CusCode_ and ManageNo_; each returned line may carry DANos_ listing
		// the purchase numbers that reference its order.
		return new MakePlan_searchMergeMKDetails(handle).execute(dataIn);
	}

	@WebMethod(" 生产计划：合并MK单")
	public DataSet mergeMK(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
		return new MakePlan_mergeMK(handle).execute(dataIn);
	}

	@WebMethod(" 生产计划：外购转采购")
	public DataSet createDA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
		return new MakePlan_createDA(handle).execute(dataIn);
	}

	@WebMethod(" 采购计划：变更结案状态")
	public DataSet updateFinish(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakePlan_finish(handle).execute(dataIn);
	}

	@WebMethod(" 批次增加：订单用料表，根据BOM表加制令数量，生成订单用料表")
	public DataSet createMakeList(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakeList_batchAppend(handle).execute(dataIn);
	}

	@WebMethod(" 手动增加：订单用料表")
	public DataSet appendMakeList(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakeList_append(handle).execute(dataIn);
	}

	@WebMethod(" 修改：订单用料表")
	public DataSet updateNeedNum(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakeList_modify(handle).execute(dataIn);
	}

	@WebMethod(" 删除：订单用料表")
	public DataSet deleteMakeList(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakeList_delete(handle).execute(dataIn);
	}

	@WebMethod(" 采购作业：更新用料转采购标记")
	public DataSet updatePurFlag(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new MakeList_updatePurFlag(handle).execute(dataIn);
	}

	@WebMethod(" 查询：派工明细")
	public DataSet download(IHandle handle, DataSet dataIn) throws ServiceException {
		// Despite its name this is a search through WorkPlan_search; like searchAllNotWork it
		// declares only ServiceException.
		return new WorkPlan_search(handle).execute(dataIn);
	}

	@WebMethod(" 手动增加：派工明细")
	public DataSet appendWorkPlan(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_append(handle).execute(dataIn);
	}

	/**
	 * Shares its description with appendWorkPlan but runs a different handler,
	 * WorkPlan_appendAllNotWork.
	 */
	@WebMethod(" 手动增加：派工明细")
	public DataSet appendAllNotWork(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_appendAllNotWork(handle).execute(dataIn);
	}

	@WebMethod(" 批次增加：派工明细，将所有的订单数量，全部生成派工明细")
	public DataSet importMake(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_batchAppend(handle).execute(dataIn);
	}

	@WebMethod(" 修改：派工明细")
	public DataSet updateWorkNum(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_modify(handle).execute(dataIn);
	}

	@WebMethod(" 删除：派工明细，根据单号删除")
	public DataSet deleteWorkPlan(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_delete(handle).execute(dataIn);
	}

	@WebMethod(" 修改：派工明细单价")
	public DataSet saveWorkPlanOriUP(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_saveOriUP(handle).execute(dataIn);
	}

	@WebMethod(" 派工单拆分")
	public DataSet splitWorkNo(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_splitWKNo(handle).execute(dataIn);
	}

	@WebMethod(" 获取派工单打印数据")
	public DataSet getPrintData(IHandle handle, DataSet dataIn)
			throws ServiceException, DataException {
		return new WorkPlan_PrintData(handle).execute(dataIn);
	}

}

/*
 * Submits a document for quality check from a form. It refuses when a non-voided registration
 * already exists or when the ProDayH document is not effective; otherwise it inserts a new
 * registration. In each of the three cases the outcome text goes into the user's memory buffer for
 * the form's modify page, and the browser is redirected to that page so it can show the text.
 */
package site.obvoro.common.qcManage.form;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity.QCCheckRegisterType;
import site.obvoro.common.ui.CustomForm;

/**
 * 品检单：单据提交品检，登记一笔品检登记单（qc_check_register_h，来源单号为该单据）
 */
public class FrmTranQC {

    /** 单据 tbNo 提交品检：已有未作废的品检登记时不重复登记；完成后回到单据修改页面并提示 */
    public static IPage submission(CustomForm form, String formId, String tbNo) {
        String msg;
        DataSet ds = ParamQuery.open(form, "select tb_no_ from qc_check_register_h where corp_no_=? and src_no_=? and status_<>-1",
                form.getCorpNo(), tbNo);
        // A non-voided registration for this source blocks a second one, and the message repeats
        // the existing registration number.
        if (!ds.eof()) {
            msg = String.format("单据 %s 已提交品检，品检登记单号 %s", tbNo, ds.getString("tb_no_"));
        } else if (ParamQuery.open(form, "select TBNo_ from ProDayH where CorpNo_=? and TBNo_=? and Status_=1",
                form.getCorpNo(), tbNo).eof()) {
            msg = String.format("单据 %s 不存在或未生效，不能提交品检", tbNo);
        } else {
            // The number is "QC" plus tbNo from its third character, so "PD123" gives "QC123", and
            // a one-character tbNo gives just "QC".
            String qcNo = "QC" + tbNo.substring(Math.min(2, tbNo.length()));
            // The count includes voided rows, so resubmitting after one void turns "QC123" into
            // "QC123-1".
            int used = ParamQuery.open(form, "select count(*) as num_ from qc_check_register_h where corp_no_=? and src_no_=?",
                    form.getCorpNo(), tbNo).getInt("num_");
            if (used > 0)
                qcNo = qcNo + "-" + used;
            // The row is inserted as 完工检验 (ordinal 2) with status 0, applied by the current user
            // at the database's now().
            ParamQuery.exec(form, "insert into qc_check_register_h (corp_no_,tb_no_,src_no_,type_,status_,app_user_,app_date_) "
                    + "values (?,?,?,?,0,?,now())", form.getCorpNo(), qcNo, tbNo, QCCheckRegisterType.完工检验.ordinal(),
                    form.getUserCode());
            msg = String.format("单据 %s 已提交品检，品检登记单号 %s", tbNo, qcNo);
        }
        // The buffer key is the user code plus formId + ".modify", matching the redirect target,
        // and try-with-resources closes the buffer before the redirect is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            buff.setValue("msg", msg);
        }
        return new RedirectPage(form, String.format("%s.modify?tbNo=%s", formId, tbNo));
    }
}

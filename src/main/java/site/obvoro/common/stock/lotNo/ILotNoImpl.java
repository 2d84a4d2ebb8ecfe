/*
 * Defines a single save call that carries the document number, lot, date, part, quantity,
 * warehouse and source number for one bookkeeping entry.
 */
package site.obvoro.common.stock.lotNo;

import cn.cerc.db.core.FastDate;

/**
 * 单据的批号记账：记录单据自来源单据（批号入库单）使用的批号数量。实现类的 Bean 名为 lotNo_ + 单别。
 */
public interface ILotNoImpl {

    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo);
}

/*
 * Carries one part line as a message payload built on CustomMessageData: mrpNo/mrpIt and
 * makeNo/makeIt identifiers, the part with its parent code and level, a quantity and a customer
 * code. The constructor fills every field at once, and the remaining members are plain accessors.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.mis.queue.CustomMessageData;

public class ExportBomData extends CustomMessageData {
	private String mrpNo;
	private int mrpIt;
	private String makeNo;
	private int makeIt;
	private String partCode;
	private int level;
	private double num;
	private String parentCode;
	private String cusCode;

	/**
	 * Arguments are positional, with five String and three int parameters, so swapping for example
	 * partCode and parentCode still compiles. Nothing is checked, so null strings are stored as
	 * given.
	 */
	public ExportBomData(String mrpNo, int mrpIt, String makeNo, int makeIt, String partCode, int level, double num,
			String parentCode, String cusCode) {
		super();
		this.mrpNo = mrpNo;
		this.mrpIt = mrpIt;
		this.makeNo = makeNo;
		this.makeIt = makeIt;
		this.partCode = partCode;
		this.level = level;
		this.num = num;
		this.parentCode = parentCode;
		this.cusCode = cusCode;
	}

	public String getMrpNo() {
		return mrpNo;
	}

	public void setMrpNo(String mrpNo) {
		this.mrpNo = mrpNo;
	}

	public int getMrpIt() {
		return mrpIt;
	}

	public void setMrpIt(int mrpIt) {
		this.mrpIt = mrpIt;
	}

	public String getPartCode() {
		return partCode;
	}

	public void setPartCode(String partCode) {
		this.partCode = partCode;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public double getNum() {
		return num;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public String getMakeNo() {
		return makeNo;
	}

	public void setMakeNo(String makeNo) {
		this.makeNo = makeNo;
	}

	public int getMakeIt() {
		return makeIt;
	}

	public void setMakeIt(int makeIt) {
		this.makeIt = makeIt;
	}

	public String getCusCode() {
		return cusCode;
	}

	public void setCusCode(String cusCode) {
		this.cusCode = cusCode;
	}
}

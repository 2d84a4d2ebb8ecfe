/*
 * Carries a copied document's type and number. Two tickets are equal when both match, and hashCode
 * uses the same two fields.
 */
package site.obvoro.common.core.other;

import java.util.Objects;

/**
 * 单据凭证：复制到内存的单据（单别与单号），可粘贴到同单别的草稿单据
 */
public class CredentialTicket {
    private final String tb;
    /**
     * Starts empty rather than null, so equals can compare it before setTBNo is called.
     */
    private String tbNo = "";

    public CredentialTicket(String tb) {
        this.tb = tb;
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo;
    }

    /** 粘贴到目标单据 tbNo 的链接（form 页面，参数 ticket=1） */
    public String getPasteUrl(String form, String tbNo) {
        // Uses only its arguments, not this ticket; for example, getPasteUrl("FrmA", "B001") gives
        // FrmA?tbNo=B001&ticket=1.
        return String.format("%s?tbNo=%s&ticket=1", form, tbNo);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CredentialTicket))
            return false;
        CredentialTicket other = (CredentialTicket) obj;
        return tb.equals(other.tb) && tbNo.equals(other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }
}

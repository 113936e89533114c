/*
 * Listener that is handed one value object describing a consent dismissal. The object holds a
 * message string and an integer type code, both as public mutable fields that the getters also
 * return, and it renders them in toString.
 */
package com.velvatra.core.consent;

public interface ConsentDismissListener {
    void onDismiss(ConsentDismissInfo info);

    class ConsentDismissInfo {
        public String infoMsg;
        public int dismissType;

        public ConsentDismissInfo(String infoMsg, int dismissType) {
            this.infoMsg = infoMsg;
            this.dismissType = dismissType;
        }

        public String getInfoMsg() {
            return this.infoMsg;
        }

        public int getDismissType() {
            return this.dismissType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ConsentDismissInfo{");
            // A null infoMsg is appended as the text null, giving infoMsg='null'.
            sb.append("infoMsg='").append(this.infoMsg).append('\'');
            sb.append(", dismissType=").append(this.dismissType);
            sb.append('}');
            return sb.toString();
        }
    }
}

/*
 * Each license state carries a description and its own isValid answer: free and yes are valid,
 * while no and expired are not.
 */
package kd.isc.iscb.platform.core.constant;

public enum LicenseType {
    free("默认免费") {
        @Override
        public boolean isValid() {
            return true;
        }
    },
    yes("正常") {
        @Override
        public boolean isValid() {
            return true;
        }
    },
    no("许可不足") {
        @Override
        public boolean isValid() {
            return false;
        }
    },
    expired("许可失效") {
        @Override
        public boolean isValid() {
            return false;
        }
    };

    private final String desc;

    LicenseType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Abstract, so every constant must supply its own answer. Any new state has to decide validity
     * explicitly.
     */
    public abstract boolean isValid();
}

/*
 * Holds the result of an account lookup. The base Response carries the envelope, and the nested
 * AccountInfo object under result carries the account fields. Each outer getter reads straight
 * through to result, so callers never unwrap the nested object themselves. Balances are kept as
 * raw long values, and each one also has a double form made by Utils.longToDouble. Every outer
 * getter dereferences result, so it must be filled in by deserialization first, or a
 * NullPointerException follows.
 */
package cn.dralatia.sdk.response.account;

import cn.dralatia.sdk.common.utils.Utils;
import cn.dralatia.sdk.response.Response;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.Map;

public class AccountInfoResponse extends Response {
    @Expose
    private AccountInfo result;

    /**
     * A non-static inner class, so each instance belongs to an enclosing AccountInfoResponse; the
     * outer getters read its private fields directly, which Java allows within the same top-level
     * class.
     */
    public class AccountInfo {
        @Expose
        private String address;
        @Expose
        private String type;
        @Expose
        private long balance;
        @Expose
        private long normalBalance;
        @Expose
        private long frozenBalance;
        @Expose
        private String id;
        @Expose
        private String currency;
        @Expose
        private Map<String, Object> info;
        @Expose
        private Map<String, Object> context;
        @Expose
        private boolean frozen;
        @Expose
        private String[] manager;

        @Override
        public String toString() {
            // The manager array goes through Arrays.toString so that its contents are printed
            // rather than the array's identity.
            return "AccountInfo{" +
                    "address='" + address + '\'' +
                    ", type='" + type + '\'' +
                    ", balance=" + balance +
                    ", normalBalance=" + normalBalance +
                    ", frozenBalance=" + frozenBalance +
                    ", id='" + id + '\'' +
                    ", currency='" + currency + '\'' +
                    ", info=" + info +
                    ", context=" + context +
                    ", frozen=" + frozen +
                    ", manager=" + Arrays.toString(manager) +
                    '}';
        }

        public String getAddress() {
            return address;
        }

        public String getType() {
            return type;
        }

        public long getBalance() {
            return balance;
        }

        /**
         * Gives the same raw balance as getBalance, converted by Utils.longToDouble; the long
         * getter keeps the exact stored value.
         */
        public double getDoubleBalance() {
            return Utils.longToDouble(balance);
        }

        public long getNormalBalance() {
            return normalBalance;
        }

        public double getDoubleNormalBalance() {
            return Utils.longToDouble(normalBalance);
        }

        public long getFrozenBalance() {
            return frozenBalance;
        }

        public double getDoubleFrozenBalance() {
            return Utils.longToDouble(frozenBalance);
        }

        public String getId() {
            return id;
        }

        public String getCurrency() {
            return currency;
        }

        public Map<String, Object> getInfo() {
            return info;
        }

        public Map<String, Object> getContext() {
            return context;
        }

        public boolean isFrozen() {
            return frozen;
        }

        public String[] getManager() {
            return manager;
        }
    }

    public String getAddress() {
        return result.address;
    }

    public String getType() {
        return result.type;
    }

    public long getBalance() {
        return result.balance;
    }

    public double getDoubleBalance() {
        return Utils.longToDouble(result.balance);
    }

    public long getNormalBalance() {
        return result.normalBalance;
    }

    public double getDoubleNormalBalance() {
        return Utils.longToDouble(result.normalBalance);
    }

    public long getFrozenBalance() {
        return result.frozenBalance;
    }

    public double getDoubleFrozenBalance() {
        return Utils.longToDouble(result.frozenBalance);
    }

    /**
     * Overrides the base Response getId so that the id reported is the account's id taken from
     * result.
     */
    @Override
    public String getId() {
        return result.id;
    }

    public String getCurrency() {
        return result.currency;
    }

    public Map<String, Object> getInfo() {
        return result.info;
    }

    public Map<String, Object> getContext() {
        return result.context;
    }

    public boolean isFrozen() {
        return result.frozen;
    }

    public String[] getManager() {
        return result.manager;
    }
}

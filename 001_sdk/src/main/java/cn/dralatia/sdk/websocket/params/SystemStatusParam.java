/*
 * Collects a system-status subscription filter of six string lists (modules, subtypes and error
 * codes, each with an exclude list) and serializes it to JSON. Each Builder method appends one
 * value to its list, creating the list on first use, and build returns the same instance the
 * builder keeps changing.
 */
package cn.dralatia.sdk.websocket.params;

import cn.dralatia.sdk.rpc.params.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class SystemStatusParam implements Params {

    /**
     * Keys are the JSON field names, and a key is present only once a value has been added to it.
     */
    private Map<String, List<String>> filter;

    private SystemStatusParam() {
        filter = new HashMap<>();
    }

    @Override
    public String serlize() {
        // addModules("a").addModules("b") serializes to {"modules":["a","b"]}; with no calls the
        // result is {}.
        return JSONObject.fromObject(filter).toString();
    }

    @Override
    public String serlizeByString() {
        // Always null here; serlize is the only form this class produces.
        return null;
    }

    public static class Builder {

        private SystemStatusParam param;

        public Builder() {
            param = new SystemStatusParam();
        }

        /**
         * Duplicates are kept, so adding the same module twice lists it twice.
         */
        public Builder addModules(String module) {
            List<String> modules = param.filter.get("modules");
            if (modules != null) {
                modules.add(module);
            } else {
                modules = new ArrayList<>();
                modules.add(module);
                param.filter.put("modules", modules);
            }
            return this;
        }

        /**
         * Fills modules_exclude; nothing here checks it against modules, so a value may appear in
         * both.
         */
        public Builder addModulesExclude(String moduleExclude) {
            List<String> modulesExclude = param.filter.get("modules_exclude");
            if (modulesExclude != null) {
                modulesExclude.add(moduleExclude);
            } else {
                modulesExclude = new ArrayList<>();
                modulesExclude.add(moduleExclude);
                param.filter.put("modules_exclude", modulesExclude);
            }
            return this;
        }

        /**
         * Fills the subtypes key with the same append-or-create steps as addModules.
         */
        public Builder addSubTypes(String subType) {
            List<String> subTypes = param.filter.get("subtypes");
            if (subTypes != null) {
                subTypes.add(subType);
            } else {
                subTypes = new ArrayList<>();
                subTypes.add(subType);
                param.filter.put("subtypes", subTypes);
            }
            return this;
        }

        /**
         * Fills subtypes_exclude, unchecked against subtypes.
         */
        public Builder addSubTypesExclude(String subTypeExclude) {
            List<String> subTypesExclude = param.filter.get("subtypes_exclude");
            if (subTypesExclude != null) {
                subTypesExclude.add(subTypeExclude);
            } else {
                subTypesExclude = new ArrayList<>();
                subTypesExclude.add(subTypeExclude);
                param.filter.put("subtypes_exclude", subTypesExclude);
            }
            return this;
        }

        /**
         * Codes are appended as strings under error_codes.
         */
        public Builder addErrorCodes(String errorCode) {
            List<String> errorCodes = param.filter.get("error_codes");
            if (errorCodes != null) {
                errorCodes.add(errorCode);
            } else {
                errorCodes = new ArrayList<>();
                errorCodes.add(errorCode);
                param.filter.put("error_codes", errorCodes);
            }
            return this;
        }

        /**
         * Fills error_codes_exclude, unchecked against error_codes.
         */
        public Builder addErrorCodesExclude(String errorCodeExclude) {
            List<String> errorCodesExclude = param.filter.get("error_codes_exclude");
            if (errorCodesExclude != null) {
                errorCodesExclude.add(errorCodeExclude);
            } else {
                errorCodesExclude = new ArrayList<>();
                errorCodesExclude.add(errorCodeExclude);
                param.filter.put("error_codes_exclude", errorCodesExclude);
            }
            return this;
        }

        /**
         * The builder keeps no copy, so add calls made after build change the param already
         * returned.
         */
        public SystemStatusParam build() {
            return param;
        }
    }
}

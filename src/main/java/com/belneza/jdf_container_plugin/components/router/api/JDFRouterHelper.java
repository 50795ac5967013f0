/*
 * Holds a Serializable wrapper, so a raw Map can be put into an Intent or Bundle as one extra.
 */
package com.belneza.jdf_container_plugin.components.router.api;

import java.io.Serializable;
import java.util.Map;

/**
 * Router 辅助类.
 * */
public class JDFRouterHelper {
    /** 可放入 Intent / Bundle 的 Map.*/
    public static class SerializableMap implements Serializable {
        private Map map;

        public Map getMap() {
            return map;
        }

        public void setMap(Map map) {
            this.map = map;
        }
    }
}

/*
 * Lazily created singleton that maps each environment to an endpoint config built from that
 * environment's ACM URL and name. getCurrentService looks up the environment active at call time,
 * so it follows environment switches without rebuilding the maps.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.EnvironmentConfig;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {

    private static ServiceRegistry instance;

    private Map<EnvironmentConfig.Environment, EndpointConfig> primaryServices;
    private Map<EnvironmentConfig.Environment, EndpointConfig> backupServices;

    public static ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    private ServiceRegistry() {
        primaryServices = new HashMap<>();
        backupServices = new HashMap<>();
        populateServices();
    }

    private void populateServices() {
        // Every enum value gets an entry, so a lookup for any environment finds one.
        for (EnvironmentConfig.Environment environment : EnvironmentConfig.Environment.values()) {
            // The backup entries use the same URL and name as the primary ones.
            String acmUrl = environment.getConfig().getAcmUrl();
            primaryServices.put(
                environment, new EndpointConfig(
                    acmUrl,
                    environment.name()
                )
            );
            backupServices.put(
                environment, new EndpointConfig(
                    acmUrl,
                    environment.name()
                )
            );
        }
    }

    public EndpointConfig getCurrentService() {
        return primaryServices.get(EnvironmentConfig.getEnvironment());
    }
}

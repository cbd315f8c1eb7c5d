/*
 * Holds the upgrade tree in static maps that every caller shares: nodes by id, outgoing edges by
 * source id, and nodes grouped under their widget type's enum name. Setup code fills it through
 * registerNode and registerConnection, and readers query tiers, edges and reverse edges. Nothing
 * is scoped per instance, so clear must run before a rebuild.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UpgradeTreeRegistry {
    private static final Map<String, UpgradeNodeConfig> nodes = new HashMap<>();
    private static final Map<String, List<String>> connections = new HashMap<>();
    private static final Map<String, List<UpgradeNodeConfig>> nodesByWidget = new HashMap<>();

    public static void registerNode(UpgradeNodeConfig node) {
        // Registering an id again replaces it here, but the line below appends again, so the
        // widget list then holds both configs.
        nodes.put(node.id, node);
        nodesByWidget.computeIfAbsent(node.widgetType.name(), k -> new ArrayList<>()).add(node);
    }

    public static void registerConnection(String fromNodeId, String toNodeId) {
        connections.computeIfAbsent(fromNodeId, k -> new ArrayList<>()).add(toNodeId);
    }

    public static UpgradeNodeConfig getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    public static List<UpgradeNodeConfig> getNodesForWidget(WidgetUnlockSystem.WidgetType widgetType) {
        List<UpgradeNodeConfig> widgetNodes = nodesByWidget.getOrDefault(widgetType.name(), Collections.emptyList());
        // Builds a fresh list on each call. The sort is stable, so nodes of equal tier keep their
        // registration order.
        return widgetNodes.stream()
                .sorted(Comparator.comparingInt(node -> node.tier))
                .collect(Collectors.toList());
    }

    public static List<String> getConnections(String nodeId) {
        // When the node has edges, this returns the stored list itself, so any caller that
        // modifies it changes the graph.
        return connections.getOrDefault(nodeId, Collections.emptyList());
    }

    public static List<String> getIncomingConnections(String nodeId) {
        return connections.entrySet().stream()
                .filter(entry -> entry.getValue().contains(nodeId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public static boolean hasNode(String nodeId) {
        return nodes.containsKey(nodeId);
    }

    public static Collection<UpgradeNodeConfig> getAllNodes() {
        return nodes.values();
    }

    public static void clear() {
        nodes.clear();
        connections.clear();
        nodesByWidget.clear();
    }

    public static int getNodeCount() {
        return nodes.size();
    }
}

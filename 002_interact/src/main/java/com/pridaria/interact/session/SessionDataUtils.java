package com.pridaria.interact.session;

import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SessionDataUtils {

	private SessionDataUtils() {}
	
	public static ISessionDataRootNode createRootNode(String nodeName) {
		SessionDataRootNodeImpl theNode = new SessionDataRootNodeImpl(nodeName);
		return theNode;
	}
	
	public static ISessionDataRootNode createRootNode(String dataServiceName, String nodeName) {
		SessionDataRootNodeImpl theNode = new SessionDataRootNodeImpl(dataServiceName, nodeName);
		return theNode;
	}
	
	public static ISessionDataLeafNode createLeafNode(
			ISessionDataNonLeafNode parentNode, String nodeName,
			InteractDataType type, List<? extends Object> values) {
		return createLeafNode(parentNode, nodeName, type, null, values);
	}
	
	public static ISessionDataLeafNode createLeafNodeWithJoinInfo(
			ISessionDataNonLeafNode parentNode, String nodeName,
			InteractDataType type, Map<ValueAssociationKey, List<Object>> values) {
		return createLeafNode(parentNode, nodeName, type, values, null);
	}
	
	public static ISessionDataLeafNode createLeafNode(ISessionDataNonLeafNode parentNode,
			String nodeName, InteractDataType type) {
		return createLeafNode(parentNode, nodeName, type, null, null);
	}
	
	/**
	 * A parent node may be contained in a root node, or another non-leaf node. It may be
	 * <code>null</code>.
	 * 
	 * @param parentNode The parent node for the creation node. If not <code>null</code>,
	 * a bi-directional relationship is created with the new node, i.e., the new node
	 * belongs to this parent.
	 * @param nodeName Name of the node. If <code>null</code>, no node is created.
	 * @param type Data type.
	 * @param valuesWithJoin Values with their association keys, used if not <code>null</code>.
	 * @param values Values to be assigned to the node.
	 * @return A newly created leaf node with the supplied properties.
	 */
	static ISessionDataLeafNode createLeafNode(
			ISessionDataNonLeafNode parentNode, Object nodeName, InteractDataType type,
			Map<ValueAssociationKey, List<Object>> valuesWithJoin, List<? extends Object> values) {
		// A null name produces no node and no parent link.
		if (nodeName == null) {
			return null;
		}
		
		NodeName normalizedNodeName;
		// Any non-NodeName name, whatever its type, is converted through its string form.
		if (nodeName instanceof NodeName) {
			normalizedNodeName = (NodeName) nodeName;
		} else {
			normalizedNodeName = NodeName.create(String.valueOf(nodeName));
		}
		
		SessionDataLeafNodeImpl valueNode;
		// Values with association keys take precedence; plain values are used only when none are
		// given.
		if (valuesWithJoin != null) {
			valueNode = new SessionDataLeafNodeImpl(normalizedNodeName, type, valuesWithJoin);
		} else if (values != null) {
			valueNode = new SessionDataLeafNodeImpl(normalizedNodeName, type, values);
		} else {
			valueNode = new SessionDataLeafNodeImpl(normalizedNodeName, type);
		}
		
		addOrReplaceDescendantNode(parentNode, valueNode);
		return valueNode;
	}
	
	public static ISessionDataNonLeafNode createNonLeafNode(
			ISessionDataNonLeafNode parentNode, String nodeName) {
		ISessionDataNonLeafNode node = new SessionDataNonLeafNodeImpl(
			NodeName.create(nodeName)
		);
		
		addOrReplaceDescendantNode(parentNode, node);
		return node;
	}
	
	
	/**
	 * @param nodeName The node name to be normalized
	 * @return The normalized form of the node name.
	 */
	public static String getCaseInsensitiveNodeName(String nodeName) {
		return NodeName.create(nodeName).getFullName();
	}
	
	/**
	 * @param rootNode The node to be searched
	 * @param childNodeName The name of a descendant node.
	 * @return the descendant node if found. Return <code>null</code> if the node was
	 * not found.
	 */
	public static ISessionDataNode findNode(ISessionDataRootNode rootNode, String childNodeName) {
		ISessionDataNode node;
		// The concrete root is searched by NodeName directly; other roots get the raw string.
		if (rootNode instanceof SessionDataRootNodeImpl) {
			node = ((SessionDataRootNodeImpl) rootNode).getChild(
				NodeName.create(childNodeName)
			);
		} else {
			node = rootNode.getChild(childNodeName);
		}
		return node;
	}
	
	/**
	 * This method keeps going up in the hierarchy until it reaches a root node.
	 * 
	 * @param node A starting node
	 * @return The root node to which the supplied node belongs, or <code>null</code> if none
	 */
	public static ISessionDataRootNode getRoot(ISessionDataNode node) {
		// Returns null when no ancestor, including the node itself, is a root.
		ISessionDataRootNode root = null;
		ISessionDataNode parentNode = node;
		while (parentNode != null) {
			if (parentNode instanceof ISessionDataRootNode) {
				root = (ISessionDataRootNode) parentNode;
				break;
			}
			parentNode = parentNode.getParent();
		}
		return root;
	}

	
	/**
	 * <p>Formulates the parameter name from a name-value pair and then calls
	 * {@link #setValue(ISessionDataRootNode, NodeName, InteractDataType, Object)}.</p>
	 * 
	 * @param rootNode The node into which data will be entered
	 * @param nvp A name-value pair
	 */
	public static void setValue(ISessionDataRootNode rootNode, NameValuePair nvp) {
		NodeName parameterName = NodeName.create(nvp.getName());
		setValue(
			rootNode, parameterName, NVPUtil.getType(nvp), NVPUtil.getValue(nvp)
		);
	}
	
	
	/**
	 * <p>Loads data into a leaf node that is created and added to the root node.</p>
	 * 
	 * @param rootNode the root node to which a leaf node is to be added for the supplied <code>value</code>.
	 * @param parameterName the name parameter for the leaf node being added to the root node.
	 * @param type The data type for the supplied <code>value</code>. If <code>null</code>, 
	 * {@link NVPUtil#resolveDataType(Object)} will be called to resolve.
	 * @param value Value to be set to the leaf node that corresponds to the supplied parameter name.
	 * <li>If this is an {@link ISessionDataLeafNode}, this node is added to the root node directly;
	 * other {@link ISessionDataNode} values are ignored.</li>
	 * <li>If this is a {@link Collection} instance, its {@link ISessionDataNode} elements are
	 * handled the same way and the remaining elements become the values of the leaf node.</li>
	 * <li>Otherwise the <code>value</code> is assumed to be a leaf-level value.</li> 
	 */
	public static void setValue(ISessionDataRootNode rootNode, NodeName parameterName, InteractDataType type, Object value) {
		// A node passed as the value is attached as-is under its own name; the supplied parameter
		// name and type are not used, and non-leaf nodes are dropped.
		if (value instanceof ISessionDataNode) {
			if (value instanceof ISessionDataLeafNode) {
				addOrReplaceDescendantNode(rootNode, (ISessionDataLeafNode)value);
			}
			return;
		}
		
		List<Object> valueList = new ArrayList<Object>();
		if (value instanceof Collection<?>) {
			Collection<?> valueCol = (Collection<?>)value;
			for (Object valueObj : valueCol) {
				if (valueObj instanceof ISessionDataNode) {
					// Node elements inside a collection are attached separately and do not become
					// values of the new leaf.
					setValue(rootNode, (NodeName)null, type, (ISessionDataNode)valueObj);
				} else {
					valueList.add(valueObj);
				}				
			}
		} else {
			valueList.add(value);
		}
		
		// The type is resolved from the original value, which may be the whole collection rather
		// than one element.
		if (type == null) type = NVPUtil.resolveDataType(value);
		// A leaf is created even when the collection is empty or held only nodes, giving it an
		// empty value list.
		createLeafNode(rootNode, parameterName, type, null, valueList);
	}	
	
	private static void addOrReplaceDescendantNode(
			ISessionDataNonLeafNode parentNode, ISessionDataNode childNode) {
		if (parentNode == null || childNode == null) {
			return;
		}
		
		// The parent is set before adding, so the root's add keeps this parent instead of claiming
		// the node itself.
		childNode.setParent(parentNode);
		parentNode.addOrReplaceChild(childNode);
	}
	
	public static void setLoadingStatus(ISessionDataNode node, boolean status) {
		if (node instanceof ISessionDataNodeEx) {
			((ISessionDataNodeEx)node).setLoaded(status);
		}
	}
	
	public static String getShortName(ISessionDataNode node) {
		if (node == null) {
			return null;
		}
		
		if (node instanceof BaseSessionDataNode) {
			return ((BaseSessionDataNode)node).getNodeName().getShortName();
		} else {
			String shortName = node.getName();
			// With no dot, lastIndexOf returns -1 and the whole name is returned.
			int pos = shortName.lastIndexOf(".");
			shortName = shortName.substring(pos + 1);
			return shortName;
		}
	}
}

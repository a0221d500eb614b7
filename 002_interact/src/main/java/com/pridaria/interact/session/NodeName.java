/*
 * Represents a dot-separated name as an array of components and hands out shared instances through
 * a static map keyed by name. create returns the mapped instance, or one shared instance with no
 * components for a null name. getNormalizedName calls create again, so derived names are shared
 * too. Full name, hash code and normalized name are computed lazily and kept in transient fields,
 * which are rebuilt after deserialization.
 */
package com.pridaria.interact.session;

import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.util.IMapValueCreatorEx;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Dot-separated node name, cached and shared per name.
 * Also deals with logical names (e.g. logicalServiceName.transaction name.interactionPoint).
 */
public class NodeName  implements Serializable {

	private static final long serialVersionUID = -6177217257943761615L;

	private static volatile ConcurrentMap<String, NodeName> cachedNodeNames = new ConcurrentHashMap<String, NodeName>(500);


	public static NodeName create(String name) {
		long ts0 = System.currentTimeMillis();
		try{
			if(name==null){
				return nullNodeName;
			}
			NodeName node = MiscellaneousUtils.putAndGetFromConcurrentMap(cachedNodeNames, name, creator);
			return node;
		} finally {
			APIDetailStatsBean.getInstance().logCounterAndExecTime("NodeName-logicalCreate", System.currentTimeMillis()-ts0);
		}
	}

	/**
	 * Supplies map values for create: createValue builds a NodeName from the key, and normalizeKey
	 * lowercases and trims the key.
	 */
	private static final class NodeNameCreator implements IMapValueCreatorEx<String, NodeName> {

		@Override
		public NodeName createValue(String key) {
			return key==null?null:new NodeName(key);
		}

		@Override
		public String normalizeKey(String key) {
			return key.toLowerCase().trim();
		}
	}

	private static final NodeNameCreator creator = new NodeNameCreator();
	
	private static final NodeName nullNodeName = new NodeName((String[])null);

	private final String[] nameComponents;
	private transient NodeName normalizedName = null;
	//note the following is not synchronized but since names are final it will result in an equal value anyways
	private transient String fullName = null;
	private transient int hashCode = 0;

	private NodeName(String[] components) {
		this.nameComponents = components;
	}

	private NodeName(String name) {
		String[] nameComponents = name.split("\\.");
		// Splitting a string made only of dots yields an empty array, so "." becomes a single
		// component "."; "a.b.c" gives a, b and c.
		this.nameComponents = nameComponents.length>0?nameComponents:new String[]{name};
	}

	/**
	 * Returns this name without its first component,
	 * or the null name if there is only one component.
	 */
	public NodeName getNormalizedName() {
		if (normalizedName == null) {
			String name = getFullName();
			// For "svc.tx.ip" the first dot is at 3, so pos is 4 and the result is
			// create("tx.ip"); with no dot, indexOf gives -1 and pos is 0.
			int pos = name.indexOf(".")+1;
			if(pos<=0){
				normalizedName = nullNodeName;
			} else {
				normalizedName = create(name.substring(pos));
			}
		}
		return normalizedName;
	}

	public String[] getAllNameComponents(){
		return nameComponents;
	}

	/**
	 * True only for a strict prefix compared component by component and case-sensitively: "a.b" is
	 * a descendant of "a", but not of "a.b" or "A".
	 */
	public boolean isDescendent(NodeName parentNode) {
		if(parentNode==null || parentNode.nameComponents==null || nameComponents == null){
			return false;
		}
		if(parentNode.nameComponents.length>=nameComponents.length){
			return false;
		}
		for(int idx = 0; idx<parentNode.nameComponents.length;idx++){
			if (!nameComponents[idx].equals(parentNode.nameComponents[idx])) {
				return false;
			}
		}
		return true;
	}

	public String getShortName() {
		return nameComponents[nameComponents.length -1];
	}

	public String getFullName(){
		if(fullName==null){
			StringBuilder sb = new StringBuilder();
			int idx = 0;
			for(String name: nameComponents){
				if(idx>0){
					sb.append(".");
				}
				sb.append(name);
				idx++;
			}
			fullName = sb.toString();
		}
		return fullName;
	}
	
	@Override
	public String toString() {
		return getFullName();
	}
	
	@Override
	public int hashCode() {
		// Zero marks the value as not yet computed. Each step sets result to 32 times result plus
		// the component hash, starting from 1, so a single component with hash h gives 32 + h.
		// Null components are skipped.
		if( hashCode == 0 ) {
			final int prime = 31;
			int result = 1;

			if(nameComponents!=null && nameComponents.length>0){
				for(String comp: nameComponents){
					if(comp!=null){
						result += prime*result + comp.hashCode();
					}
				}
			}
			hashCode = result;
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if( this == obj )
			return true;

		if( obj == null )
			return false;

		if( getClass() != obj.getClass() )
			return false;

		NodeName other = (NodeName)obj;

		// Components are compared case-sensitively, matching the components hashCode is built
		// from.
		if(!Arrays.equals(nameComponents, other.nameComponents)){
			return false;
		} 
		return true;
	}
}

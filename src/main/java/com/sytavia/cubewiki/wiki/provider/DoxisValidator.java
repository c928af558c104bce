package com.sytavia.cubewiki.wiki.provider;

import com.sytavia.blueline.metaDataComponents.IObjectClass;
import com.sytavia.blueline.metaDataComponents.IObjectClassBase;
import com.sytavia.cubewiki.wiki.server.ClientProfile;

/**
 * Valdierungsklasse welche im Bereich Doxis-Provider genutzt wird
 * 
 */

public class DoxisValidator {
	
	/**
	 * Validiert ob ein Descriptor in einer Klasse vorhanden ist oder nicht
	 * 
	 * @param cls {@link IObjectClassBase}
	 * @param id <code>String</code>
	 * 
	 * @return <code>true</code> wenn der Descriptor zur Klasse gehört, <code>false</code> sonst.
	 */
	
	public static boolean isDescriptorInClass(IObjectClassBase cls, String id) {
		
		String[] ids;
		
		// A null class or id is never a match.
		if(cls == null || id == null)
			return false;
		
		ids = cls.getAssignedDescriptorIDs();
		
		for(String curr : ids) {
			
			if(id.equals(curr))
				return true;
		}
		
		return false;
	}

	
	/**
	 * Validiert ob ein DescriptorProfile in der Klasse vorhanden ist oder nicht
	 * 
	 * @param cls {@link IObjectClass}
	 * @param id <code>String</code>
	 * 
	 * @return <code>true</code> wenn das DescriptorProfil zur Klasse gehört, <code>false</code> sonst.
	 */
	
	public static boolean isDescriptorProfileInClass(IObjectClass cls, String id) {
		
		String[] ids;
		
		if(cls == null || id == null)
			return false;
		
		ids = cls.getAssignedDescriptorProfileIDs();
		
		for(String curr : ids) {
			
			if(id.equals(curr))
				return true;
		}
		
		return false;
	}
	
		
	/**
	 * Validiert ob die Klasse den wiki Feldern des ClientProfile entspricht.
	 * 
	 * @param cls {@link IObjectClass}
	 * @param client {@link ClientProfile}
	 * 
	 * @return <code>true</code> wenn die Klasse den Anforderungen entspricht, <code>false</code> sonst.
	 */
	
	public static boolean isValidClass(IObjectClass cls, ClientProfile client) {
		
		if(client == null || cls == null)
			return false;
		
		// A configured attribute profile takes precedence; only without one must the class carry
		// all three single descriptors, title, namespace and categories.
		if(client.getAttributeProfileId() != null)
			return isDescriptorProfileInClass(cls, client.getAttributeProfileId());
		else
			return 	isDescriptorInClass(cls, client.getTitleId()) &&
					isDescriptorInClass(cls, client.getNamespaceId()) &&
					isDescriptorInClass(cls, client.getCategoriesId());
	}
}

/*
 * Rebuilds the protection domains of the calling code so that each one carries the permissions the
 * installed policy grants to its code source, then appends the subject's assigned domains. The
 * constructor caches the policy in a static field shared by all instances. combine uses optimize
 * to strip nulls and identity duplicates before and after merging. The installed policy must be a
 * DummyPolicy, or the first construction fails with a ClassCastException.
 */
package neo.xredsys.auth;

import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import javax.security.auth.AuthPermission;
import javax.security.auth.Subject;

import org.apache.log4j.Category;

/**
 * A subdomaincombiner that ensures that the correct set of permissions
 * are returned to check against
 */
public class SubjectDomainCombiner extends javax.security.auth.SubjectDomainCombiner {
    
    private Subject mSubject;
    /**
     * Set by the first constructor that finds it null and reused by every later instance, so a
     * policy installed afterwards is not picked up.
     */
    private static DummyPolicy mPolicy;
    private static final AllPermission ALL_PERMISSION = new AllPermission();
    private static final Category LOGGER = Category.getInstance(SubjectDomainCombiner.class.getName());

    public SubjectDomainCombiner(Subject pSubject) {
        super(pSubject);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating Domain Combiner.");
        }
        mSubject = pSubject;
        if(mPolicy == null) {
            mPolicy = (DummyPolicy) Policy.getPolicy();
        }
    }

    public Subject getSubject() {
        SecurityManager securitymanager = System.getSecurityManager();
        if(securitymanager != null) {
            // Throws SecurityException when a security manager is installed and the caller lacks
            // this permission.
            securitymanager.checkPermission(new AuthPermission("getSubjectFromDomainCombiner"));
        }
        return mSubject;
    }

    public ProtectionDomain[] combine(ProtectionDomain[] pCurrent, ProtectionDomain[] pAssigned) {
        if((pCurrent == null) || (pCurrent.length == 0)) {
            // With no calling-code domains, only the deduplicated assigned domains are returned,
            // or null if none remain.
            return optimize(pAssigned);
        }
        pCurrent = optimize(pCurrent);
        pAssigned = optimize(pAssigned);
        if((pCurrent == null) && (pAssigned == null)) {
            return null;
        }
        int i = pCurrent != null ? pCurrent.length : 0;
        int j = pAssigned != null ? pAssigned.length : 0;
        ProtectionDomain[] result = new ProtectionDomain[i+j];
        int k = 0;
        for(int l = 0; l < i; l++) {
            final CodeSource codeSource = pCurrent[l].getCodeSource();
            ProtectionDomain domain = null;
            PermissionCollection collection = null;
            // get correct permissions from custom class
            collection = (PermissionCollection) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return mPolicy.getPermissions(codeSource);
                }
            });
            // The rebuilt domain keeps only the code source and these permissions; the original
            // domain's class loader and principals are not carried over.
            domain = new ProtectionDomain(codeSource, collection);
            result[k++] = domain;
        }
        if(j > 0) {
            System.arraycopy(pAssigned, 0, result, k, j);
        }
        // Example: current [A, A, null] and assigned [B] give [A', B], where A' is A rebuilt with
        // policy permissions; an empty result becomes null.
        result = optimize(result);
        if((result == null) || (result.length == 0)) {
            return null;
        }
        return result;
    }

    ProtectionDomain[] optimize(ProtectionDomain[] pDomains) {
        if(pDomains == null) {
            return null;
        }
        // Drops nulls and repeats by reference identity while keeping first-seen order, so [A,
        // null, A, B] becomes [A, B]; an array with no non-null entry gives null.
        ProtectionDomain[] pAssigned = new ProtectionDomain[pDomains.length];
        int i = 0;
        for(int j = 0; j < pDomains.length; j++) {
            if(pDomains[j] != null) {
                boolean found = false;
                for(int k = 0; k < i; k++) {
                    if(pAssigned[k] == pDomains[j]) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    pAssigned[i++] = pDomains[j];
                }
            }
        }
        if(i < pDomains.length) {
            ProtectionDomain[] trimmed = new ProtectionDomain[i];
            System.arraycopy(pAssigned, 0, trimmed, 0, trimmed.length);
            pAssigned = trimmed;
        }
        return (pAssigned.length != 0) ? pAssigned : null;
    }
}

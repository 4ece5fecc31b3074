/*
 * Holds shared constants for REST request classes: the status id sets a request may allow, lists
 * of field names, and groups of fully qualified REST method names of the form
 * welroren.secsignid.rest.v1.Class.method. As interface fields they are implicitly public, static
 * and final, so implementing types can read them without qualification. Several groups overlap.
 * userStatusMethods holds the five secSignIdStatusMethods entries followed by the six
 * userLockMethods entries, and the wider status sets contain the same ids as the narrower ones
 * listed before them.
 */
package welroren.secsignerext;

import welroren.secsignersigg.CollectionUtils;

import java.util.Set;

/**
 * Common constants for REST requests: status id sets, field lists and groups of method names.
 */
public interface RestMethodGroups {
    /**
     * Boxed Long whose value lies outside the -128..127 range cached by Long.valueOf, so comparing
     * another Long to it with == can be false for equal values; use equals or unbox first.
     */
    final Long defaultOrgId = 150L;


    //Status id sets.
    final Set<Integer> statusIdsBasic         = CollectionUtils.toHashSet(1);
    /**
     * Holds ids 3 and 4; statusIdsActiveOrLocked is exactly statusIdsBasic plus this set.
     */
    final Set<Integer> statusIdsLocked        = CollectionUtils.toHashSet(3, 4);
    /**
     * Single id 7, which appears in no other set here.
     */
    final Set<Integer> statusIdsPending       = CollectionUtils.toHashSet(7);
    /**
     * Equals the union of statusIdsBasic {1} and statusIdsLocked {3, 4}; editing either of those
     * without this one makes them disagree.
     */
    final Set<Integer> statusIdsActiveOrLocked = CollectionUtils.toHashSet(1, 3, 4);

    /**
     * Adds id 5 to the id 1 of statusIdsBasic; id 5 is also the extra member in
     * statusIdsLockedOrBlocked and statusIdsAllLocked.
     */
    final Set<Integer> statusIdsOneOrFive = CollectionUtils.toHashSet(1, 5);
    /**
     * statusIdsLocked {3, 4} plus id 5, leaving out id 1.
     */
    final Set<Integer> statusIdsLockedOrBlocked = CollectionUtils.toHashSet(3, 4, 5);
    /**
     * Also contains id 1, so it is the union of statusIdsActiveOrLocked and statusIdsOneOrFive:
     * every id used in these sets except 7.
     */
    final Set<Integer> statusIdsAllLocked = CollectionUtils.toHashSet(1, 3, 4, 5);

    //Common field lists
    final String[] usernameFields = new String[] {"Username"};

    /**
     * List of user profile fields.
     */
    final String[] userProfileFields = new String[] {"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};
    /**
     * Covers the userProfileFields entries other than Username, but two names are spelled
     * differently there (FirstName vs Firstname, MobilePhoneNr vs mobilPhoneNr), so case-sensitive
     * lookups need the array that matches their target.
     */
    final String[] contactFields = new String[] {"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

    //Groups of REST method names.
    /**
     * List of methods used to update, delete or lock mobile devices or its status
     */
    final String[] mobileDeviceMethods = new String[] {
            "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
            "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
            "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
            "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices"
    };


    /**
     * List of methods to lock, unlock user and update user status value.
     * Affects User/PINAccount and SecSignId.
     */
    final String[] userStatusMethods = new String[] {
            "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
            "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
            "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",

            // User and PINAccount methods
            "welroren.secsignid.rest.v1.User.updateUserStatus",
            "welroren.secsignid.rest.v1.User.lockUser",
            "welroren.secsignid.rest.v1.User.unlockUser",

            "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
            "welroren.secsignid.rest.v1.PINAccount.lockUser",
            "welroren.secsignid.rest.v1.PINAccount.unlockUser",
    };

    /**
     * List of lock only methods affecting User and PINAccount objects
     */
    final String[] userLockMethods = new String[] {
            "welroren.secsignid.rest.v1.User.updateUserStatus",
            "welroren.secsignid.rest.v1.User.lockUser",
            "welroren.secsignid.rest.v1.User.unlockUser",

            "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
            "welroren.secsignid.rest.v1.PINAccount.lockUser",
            "welroren.secsignid.rest.v1.PINAccount.unlockUser",
    };
    /**
     * List of lock only methods affecting SecSign IDs
     */
    final String[] secSignIdStatusMethods = new String[] {
            "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
            "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
            "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically"
    };

    /**
     * List of methods resetting and updating passwords.
     */
    final String[] passwordResetMethods = new String[] {
            "welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"
    };


    /**
     * List of methods that actively updates ExtLogin fields.
     */
    final String[] extLoginMethods = new String[] {
            "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
            "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
            "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
            "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
            "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
            "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber"
    };
    /**
     * List of all possible methods returning user details.
     */
    final String[] userDetailMethods = new String[] {
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
            "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
            "welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress",
            "welroren.secsignid.rest.v2.UserContingent.getUserContingent"
    };
}

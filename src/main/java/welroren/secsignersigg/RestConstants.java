/*
 * Holds shared constants for the REST handlers: a timeout value, fixed sets of status integers,
 * field-name lists, and lists of fully qualified method names written as package, class and method
 * joined by dots. As interface fields they are implicitly public, static and final, built once
 * when the interface is initialised, and readable by any class that implements or names it.
 */
package welroren.secsignersigg;

import java.util.Set;

/**
 * A interface for storing common constants required for the rest request services
 */
public interface RestConstants
{
  /**
   * Boxed Long constant, so comparing it with == against another Long tests identity; use equals
   * or unbox it.
   */
  Long requestTimeout = 150L;

  /**
   * Each status set is named after its members, so changing a member means renaming the constant
   * too; for example, statusOneFive holds exactly 1 and 5.
   */
  Set<Integer> statusOne = CollectionUtils.setOf(
          new Integer[]{ 1 } );

  Set<Integer> statusThreeFour = CollectionUtils.setOf(
          new Integer[]{ 3, 4 } );

  Set<Integer> statusSeven = CollectionUtils.setOf(
          new Integer[]{ 7 } );

  Set<Integer> statusOneThreeFour = CollectionUtils.setOf(
          new Integer[]{ 1, 3, 4 } );

  Set<Integer> statusOneFive = CollectionUtils.setOf(
          new Integer[]{ 1, 5 } );

  Set<Integer> statusThreeFourFive = CollectionUtils.setOf(
          new Integer[]{ 3, 4, 5 } );

  Set<Integer> statusOneThreeFourFive
    = CollectionUtils.setOf( new Integer[]{ 1, 3, 4, 5 } );


  String[] userNameFields = new String[]{ "Username" };

  /**
   * This list starts with Username and spells two names differently from userProfileFields
   * (Firstname and mobilPhoneNr against FirstName and MobilePhoneNr); String.equals treats these
   * as distinct.
   */
  String[] userDetailFields
    = new String[]{ "Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr" };

  String[] userProfileFields
    = new String[]{ "FirstName", "LastName", "EmailAddress", "MobilePhoneNr" };

  /**
   * Four entries name update, delete, block and unblock on the v1 SecSignId class; none of them
   * appears in the other lists.
   */
  String[] mobileDeviceMethods = new String[]{
    "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices"
  };

  /**
   * Holds exactly the five entries of secSignIdStatusMethods followed by the six of
   * userAccountMethods, eleven in all. Adding a method to either smaller list without adding it
   * here makes the lists disagree.
   */
  String[] userStatusMethods = new String[]{
    "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
    "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
    "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
    "welroren.secsignid.rest.v1.User.updateUserStatus",
    "welroren.secsignid.rest.v1.User.lockUser",
    "welroren.secsignid.rest.v1.User.unlockUser",
    "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
    "welroren.secsignid.rest.v1.PINAccount.lockUser",
    "welroren.secsignid.rest.v1.PINAccount.unlockUser"
  };

  /**
   * Both User and PINAccount declare lockUser and unlockUser, so those entries are told apart only
   * by their class segment.
   */
  String[] userAccountMethods = new String[]{
    "welroren.secsignid.rest.v1.User.updateUserStatus",
    "welroren.secsignid.rest.v1.User.lockUser",
    "welroren.secsignid.rest.v1.User.unlockUser",
    "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
    "welroren.secsignid.rest.v1.PINAccount.lockUser",
    "welroren.secsignid.rest.v1.PINAccount.unlockUser"
  };

  String[] secSignIdStatusMethods = new String[]{
    "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
    "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
    "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically"
  };

  String[] passwordResetMethods = new String[]{
    "welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
    "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
    "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"
  };

  String[] externalIdentityMethods = new String[]{
    "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
    "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
    "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
    "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
    "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
    "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber"
  };

  /**
   * All entries but the last are v1 SecSignId methods; the last belongs to v2, so code matching on
   * a version prefix finds it under a different package.
   */
  String[] userDetailMethods = new String[]{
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

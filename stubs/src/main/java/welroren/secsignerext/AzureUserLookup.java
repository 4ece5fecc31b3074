package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * Stand-in for the directory of an Azure AD tenant (the Graph service that the Azure sign-in asks
 * for user profiles and group members), which cannot be reached here. It keeps the users and group
 * memberships given to it and answers the lookups from them.
 */
public class AzureUserLookup {

  private final Map<String, ExtUserRecord> users = new LinkedHashMap<>();
  private final Map<String, List<String>> groups = new LinkedHashMap<>();

  /** Adds a user of the tenant (user names are compared without case). */
  public void addUser(String userName, String email, String firstName, String lastName, String title) {
    users.put(userName.toLowerCase(), new ExtUserRecord(email, firstName, lastName, title));
  }

  /** Makes the user a member of the group with the id. */
  public void addGroupMember(String groupId, String userName) {
    groups.computeIfAbsent(groupId, id -> new ArrayList<>()).add(userName.toLowerCase());
  }

  /** The profile of the user, null when the tenant has none of the name. */
  public IdProfile lookupProfile(String userName) {
    ExtUserRecord user = users.get(userName.toLowerCase());
    if (user == null) {
      return null;
    }
    IdProfile profile = new IdProfile();
    profile.setEmailAddress(user.getEmail().orElse(null));
    profile.setFirstName(user.getFirstName().orElse(null));
    profile.setLastName(user.getLastName().orElse(null));
    profile.setTitle(user.getTitle().orElse(null));
    return profile;
  }

  /** The members of the group with the id; none for an unknown group. */
  public List<ExtUserRecord> findGroupMembers(String groupId) {
    List<ExtUserRecord> members = new ArrayList<>();
    for (String userName : groups.getOrDefault(groupId, new ArrayList<>())) {
      ExtUserRecord user = users.get(userName);
      if (user != null) {
        members.add(user);
      }
    }
    return members;
  }
}

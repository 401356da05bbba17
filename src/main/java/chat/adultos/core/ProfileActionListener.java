/*
 * Lists the profile actions that the fragments pass up to their host: login, saving or updating a
 * profile, photo upload and permission, the status switch, the password change, and moving between
 * screens.
 */
package chat.adultos.core;

import chat.adultos.model.UserProfile;

public interface ProfileActionListener {

    void login(String nickname, String password);

    void saveProfile(UserProfile profile);

    void updateProfile(UserProfile profile);

    void uploadPhoto(String file);

    void confirmStatusChange(boolean status);

    void changePassword(String password1, String password2);

    void showPhotoFragment();

    void requestPhotoPermission();

    void showAccountMenu();
}

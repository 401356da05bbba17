/*
 * Fixed record of one account profile, with every value held as a string. EditProfileFragment
 * builds new ones instead of changing old ones, and the profile, edit and security screens read
 * them.
 */
package chat.adultos.model;

public class UserProfile {

    private final String nick;
    private final String country;
    private final String city;
    private final String sex;
    /**
     * Kept as text, like every other field, so the edit form can show and return it without
     * parsing.
     */
    private final String age;
    /**
     * A URL that ProfileFragment downloads. Null or "" means there is no photo.
     */
    private final String photo;
    private final String status;
    private final String phrase;
    private final String emoticon;
    private final String condition;

    public UserProfile(String nick, String country, String city, String sex, String age, String photo,
                       String status, String phrase, String emoticon, String condition) {
        this.nick = nick;
        this.country = country;
        this.city = city;
        this.sex = sex;
        this.age = age;
        this.photo = photo;
        this.status = status;
        this.phrase = phrase;
        this.emoticon = emoticon;
        this.condition = condition;
    }

    public String getNick() {
        return nick;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getPhoto() {
        return photo;
    }

    /** The ESTADO value: what the user tells of themselves. */
    public String getStatus() {
        return status;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getEmoticon() {
        return emoticon;
    }

    /** The CONDICION value: "usuario" while the profile is active, "off" while it is not. */
    public String getCondition() {
        return condition;
    }
}

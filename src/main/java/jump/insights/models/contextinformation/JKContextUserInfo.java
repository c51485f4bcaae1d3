/*
 * Context for registration, login, logout and cancellation events: user id, country, birth date
 * and sex. The birth date is a plain string with no format enforced, and only id is marked
 * @NonNull.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

public class JKContextUserInfo {

    // Properties

    @NonNull
    private String id;

    private String country;

    private String birthDate;

    private JKUserSex sex;

    // Constructors

    public JKContextUserInfo(String id, String country, String birthDate, JKUserSex sex) {
        this.id = id;
        this.country = country;
        this.birthDate = birthDate;
        this.sex = sex;
    }

    // Public Methods

    public String getBirthDate() {
        return birthDate;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public JKUserSex getSex() {
        return sex;
    }
}

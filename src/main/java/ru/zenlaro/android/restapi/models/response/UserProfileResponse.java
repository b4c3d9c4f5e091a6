/*
 * Read-only user profile holding identity and contact strings, a nested avatar record and an array
 * of loyalty entries. Every getter returns its field directly except getLoyalties, which copies
 * the array.
 */
package ru.zenlaro.android.restapi.models.response;

public class UserProfileResponse{
    /**
     * Starts at 0, so getId returns 0 rather than null unless a value is assigned.
     */
    private Integer id = 0;
    private String name;
    private String username;
    private String phone;
    private String email;
    private String sex;
    private String birthdate;
    private AvatarResponse avatar;
    private UserProfileLoyaltyResponse[] loyalties;

    /**
     * Nested avatar record with a boxed id, which can be null, plus extention and uuid strings.
     */
    public static class AvatarResponse{
        private Long id;
        private String extention;
        private String uuid;

        public Long getId(){
            return id;
        }

        public String getExtention(){
            return extention;
        }

        public String getUuid(){
            return uuid;
        }
    }

    public String getName(){
        return name;
    }

    public String getUsername(){
        return username;
    }

    public String getPhone(){
        return phone;
    }

    public String getEmail(){
        return email;
    }

    public String getSex(){
        return sex;
    }

    public String getBirthdate(){
        return birthdate;
    }

    /**
     * Returns the same avatar object the profile holds, not a copy.
     */
    public AvatarResponse getAvatar(){
        return avatar;
    }

    public UserProfileLoyaltyResponse[] getLoyalties(){
        // Shallow copy of the array, or null when loyalties is absent.
        return loyalties != null ? loyalties.clone() : null;
    }

    public Integer getId(){
        return id;
    }

}

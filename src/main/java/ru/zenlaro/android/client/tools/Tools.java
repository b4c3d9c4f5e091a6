/*
 * Static helpers over server response models: null-safe equality, indexing subway stations by id,
 * joining genre names, finding a city's flat position across grouped sets, lookup by alias, and
 * putting two preferred cities in front of a list.
 */
package ru.zenlaro.android.client.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;

public class Tools {

    public static <T> boolean areEqual(Object t1, Object t2)
    {
        final boolean result;
        // Two nulls are equal, one null is not, and otherwise equals decides.
        if (t1 == null || t2 == null) {
            result = t1 == null && t2 == null;
        } else {
            result = t1.equals(t2);
        }

        return result;
    }

    public static HashMap<Integer, SubwayStationResponse> toHashMap(SubwayStationResponse[] stations) {

        HashMap<Integer, SubwayStationResponse> map = new HashMap<Integer, SubwayStationResponse>();

        // stations must be non-null. Null entries are skipped, and a later station with the same
        // id overwrites an earlier one.
        for (SubwayStationResponse station : stations) {

            if (station != null) {
                map.put(station.getId(), station);
            }
        }

        return map;
    }

    public static String getGenresAsString(MovieInfoResponse movie) {

        StringBuilder result = new StringBuilder();

        final MovieInfoResponse.GenreResponse[] genres = movie.getGenres();

        // No genres gives null, not an empty string; the names "Drama" and "Comedy" give "Drama,
        // Comedy".
        if (genres != null && genres.length > 0) {

            for (int i = 0; i < genres.length; i++) {

                result.append(genres[i].getName());

                if (i + 1 < genres.length)
                    result.append(", ");
            }

            return result.toString();
        }

        return null;
    }
    
    public static int indexOf(ArrayList<TreeSet<CityInfoResponse>> citiesTree, IdParameters idParameters) {

        // pos counts cities across all groups in iteration order, so the result is a flat
        // position. With groups of sizes 3 and 2, a match on the second city of the second group
        // returns 4. An id of 0 always gives -1.
        int pos = 0;
        
        if (idParameters.getId() == 0) {
            return -1;
        }
           
        for (TreeSet<CityInfoResponse> citiesGroup : citiesTree) {
            for (CityInfoResponse city : citiesGroup) {
                
                if (city.getId() == idParameters.getId()) {
                    return pos;
                }
                
                pos ++;
            }
        }
        
        return -1;
    } 
    
    public static CityInfoResponse getCityByAlias(CityInfoResponse[] cities, String alias) {

        // A blank alias gives null; otherwise the match is exact and case-sensitive, and the first
        // match wins.
        if (alias == null || alias.trim().length() <= 0) {
            return null;
        }

        for (CityInfoResponse city : cities) {

            if (areEqual(city.getAlias(), alias)) {
                return city;
            }

        }

        return null;
    }

    public static CityInfoResponse[] getDubbedCities(CityInfoResponse[] cities) {

        ArrayList<CityInfoResponse> citiesArrayList = new ArrayList<CityInfoResponse>();
        // For three or more cities, those with aliases msk and spb are prepended and then the
        // whole array is appended, so they appear twice: [a, msk, spb] becomes [msk, spb, a, msk,
        // spb]. Shorter arrays come back unchanged.
        if (cities.length >= 3) {

            CityInfoResponse city0 = getCityByAlias(cities, "msk");
            if (city0 != null) {
                citiesArrayList.add(city0);
            }

            CityInfoResponse city1 = getCityByAlias(cities, "spb");
            if (city1 != null) {
                citiesArrayList.add(city1);
            }

            citiesArrayList.addAll(Arrays.asList(cities));
            cities = citiesArrayList.toArray(new CityInfoResponse[citiesArrayList.size()]);

        }

        return cities;
    }
}

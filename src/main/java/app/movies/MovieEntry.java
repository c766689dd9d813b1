/*
 * Plain data holder for one movie: each field has a getter and, except the cast, a setter, while
 * Gson reads and writes the fields directly under their serialized names. Fields without
 * @SerializedName are keyed by their Java names.
 */
package app.movies;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One TMDB movie result: search fields, the details read per id (trailer key, genres, country,
 * runtime) and the cast. The serialized names are the keys TmdbSearchActivity.onStop writes to
 * the "movieResult" preference, so Gson reads the saved list back under the same names.
 */
public class MovieEntry {
    /**
     * Title, year, genre and country use the keys titolo, anno, genere and paese; changing these
     * annotations would make lists saved earlier read those fields as null.
     */
    @SerializedName("titolo")
    private String title;
    private String id;
    private String overview;
    @SerializedName("poster_path")
    private String posterPath;
    /**
     * Numeric fields keep 0 when the JSON lacks them, so 0 cannot be told apart from a missing
     * value.
     */
    private double popularity;
    @SerializedName("vote_average")
    private double voteAverage;
    @SerializedName("anno")
    private String year;
    private int runtime;
    private String videoKey;
    @SerializedName("genere")
    private String genre;
    @SerializedName("paese")
    private String country;
    /**
     * Starts as an empty list so addCast works on a new entry, and getCast returns this same list,
     * so changes through it show here.
     */
    private List<String> cast = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getOverview() { return overview; }
    public void setOverview(String overview) { this.overview = overview; }

    public String getPosterPath() { return posterPath; }
    public void setPosterPath(String posterPath) { this.posterPath = posterPath; }

    public double getPopularity() { return popularity; }
    public void setPopularity(double popularity) { this.popularity = popularity; }

    public double getVoteAverage() { return voteAverage; }
    public void setVoteAverage(double voteAverage) { this.voteAverage = voteAverage; }

    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }

    public int getRuntime() { return runtime; }
    public void setRuntime(int runtime) { this.runtime = runtime; }

    public String getVideoKey() { return videoKey; }
    public void setVideoKey(String videoKey) { this.videoKey = videoKey; }

    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public List<String> getCast() { return cast; }
    public void addCast(String name) { cast.add(name); }
}

/*
 * Declares the HTTP endpoints the app calls through Retrofit, as one interface nested in API. Each
 * method pairs a path relative to the Retrofit base URL with the type Gson fills from the response
 * body. Every method also takes the User-Agent header value from its caller. Listing, paging,
 * login, comments and favorites all share this interface, so one Retrofit instance created from it
 * serves them all, and nothing is sent until the returned Call is executed or enqueued.
 */
package garnono.moigorod.Interface;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import garnono.moigorod.pojo.AddFavoriteDetails;
import garnono.moigorod.pojo.AuthResult;
import garnono.moigorod.pojo.CamDetails;
import garnono.moigorod.pojo.CommentListDetails;
import garnono.moigorod.pojo.DescriptionDetails;
import garnono.moigorod.pojo.FavoriteDetails;
import garnono.moigorod.pojo.HomeCamDetails;
import garnono.moigorod.pojo.SendComment;
import garnono.moigorod.pojo.SingleCamInfoDetails;
import garnono.moigorod.pojo.UserInformation;

/**
 * API has no members of its own; callers reach the endpoints through API.APIService.
 */
public class API {
    public interface APIService {

        /**
         * Issues the same request as GetME, with the session cookie passed explicitly in the
         * Cookie header.
         */
        @GET("me")
        Call<UserInformation> GetMeFromWeb(@Header("User-Agent") String appVersion, @Header("Cookie") String JSESSIONID);

        @GET("{houseId}")
        Call<ArrayList<HomeCamDetails>> GetHomeList(@Path("houseId") String id, @Header("User-Agent") String appVersion);

        /**
         * The "{id}" path is filled with the caller's value as it stands, so the id decides which
         * resource is fetched, not the method name.
         */
        @GET("{id}")
        Call<HomeCamDetails> GetHomeCamInfo(@Path("id") String id, @Header("User-Agent") String appVersion);

        @GET("home")
        Call<ArrayList<HomeCamDetails>> GetRequestHomeCamList(@Header("User-Agent") String appVersion);

        /**
         * Retrofit leaves out a query parameter whose value is null, so passing null for limit or
         * offset sends the same request as the overload without them.
         */
        @GET("home")
        Call<ArrayList<HomeCamDetails>> GetRequestHomeCamList(@Header("User-Agent") String appVersion,
                                                         @Query("limit") Integer limit,
                                                         @Query("offset") Integer offset);

        @GET("me")
        Call<UserInformation> GetME(@Header("User-Agent") String appVersion, @Header("Cookie") String JSESSIONID);

        /**
         * Sends login and password as a form body and asks for a JSON reply, which is parsed into
         * AuthResult.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json")
        @POST("login")
        Call<AuthResult> PostLogin(@Field("login") String login,
                                   @Field("password") String password,
                                   @Header("User-Agent") String appVersion);

        @GET("public")
        Call<ArrayList<CamDetails>> getCameras(@Header("User-Agent") String appVersion);

        @GET("public")
        Call<ArrayList<CamDetails>> getCameras(@Header("User-Agent") String appVersion,
                                                         @Query("limit") Integer limit,
                                                         @Query("offset") Integer offset);

        @GET("me/cookieon")
        Call<UserInformation> testMe(@Header("User-Agent") String appVersion);


        @GET("logout")
        Call<Void> logout(@Header("User-Agent") String appVersion);

        /**
         * Hits the same path as testMe but declares no body type, so only the status and headers
         * of the reply are available to the caller.
         */
        @GET("me/cookieon")
        Call<Void> getCookie(@Header("User-Agent") String appVersion);

        /**
         * getCamsInfo, getDescription and getLastTenComment share the "{id}" path and differ only
         * in how the body is parsed, so each needs an id whose reply has that shape.
         */
        @GET("{id}")
        Call<SingleCamInfoDetails> getCamsInfo(@Header("User-Agent") String appVersion, @Path("id") String id);

        @GET("{id}")
        Call<DescriptionDetails> getDescription(@Header("User-Agent") String appVersion, @Path("id") String id);

        @GET("{id}")
        Call<ArrayList<CommentListDetails>> getLastTenComment(@Header("User-Agent") String appVersion, @Path("id") String id);

        /**
         * Both id and limit become path segments, so limit is passed as text.
         */
        @GET("{id}/{limit}")
        Call<ArrayList<CommentListDetails>> getMoreComment(@Header("User-Agent") String appVersion, @Path("id") String id, @Path("limit") String limit);


        @FormUrlEncoded
        @POST("add_comment")
        Call<SendComment> postComment(@Field("stream") String stream,
                                      @Field("text") String text,
                                      @Header("User-Agent") String appVersion);

        /**
         * postBookmark and postFilterList both post to "favorit" but send different fields and
         * expect different reply types.
         */
        @FormUrlEncoded
        @POST("favorit")
        Call<AddFavoriteDetails> postBookmark(@Field("stream") String stream, @Header("User-Agent") String appVersion);

        /**
         * Each element of the list is sent as its own "newOrder[]" form pair, in list order.
         */
        @FormUrlEncoded
        @POST("favorit")
        Call<ArrayList<FavoriteDetails>> postFilterList(@Field("newOrder[]") List<String> filter, @Header("User-Agent") String appVersion);

        @GET("favorit")
        Call<ArrayList<FavoriteDetails>> getFavoritesCams(@Header("User-Agent") String appVersion);

        @GET("favorit")
        Call<ArrayList<FavoriteDetails>> getFavoritesCams(@Header("User-Agent") String appVersion,
                                                           @Query("limit") Integer limit,
                                                           @Query("offset") Integer offset);
    }

}

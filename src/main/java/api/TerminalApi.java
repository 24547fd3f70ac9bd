/*
 * Declares the Retrofit endpoints of the payments gateway, each taking an Authorization header
 * value and the merchant id as a path segment. Routes under terminals_with_out_ptid act at
 * merchant level: RSA keys, merchant registration, charge listing, refunds, vouchers, capacity,
 * firmware and bines. Routes under terminals/{ptId} act on one terminal. Clients come from
 * ApiServiceFactory.createService, and the resulting calls are enqueued by MerchantCallback,
 * TerminalKeysCallback, FirmwareDownloadCallback and TerminalRepository.
 */
package api;

import com.lorneno.terminallibrary.models.requests.ChargesRequestDTO;
import com.lorneno.terminallibrary.models.requests.MerchantRequestDTO;
import com.lorneno.terminallibrary.models.requests.RefundRequestDTO;
import com.lorneno.terminallibrary.models.requests.ReverseRequestDTO;
import com.lorneno.terminallibrary.models.requests.SendVoucherRequestDTO;
import com.lorneno.terminallibrary.models.requests.TerminalCapacityRequestDTO;
import com.lorneno.terminallibrary.models.requests.TerminalKeysRequestDTO;
import com.lorneno.terminallibrary.models.responses.ChargesResponseDTO;
import com.lorneno.terminallibrary.models.responses.KeyRSAResponseDTO;
import com.lorneno.terminallibrary.models.responses.MerchantResponseDTO;
import com.lorneno.terminallibrary.models.responses.TerminalKeysResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionBinesResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionResponseDTO;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TerminalApi {

    /**
     * Returns a list of RSA key entries for the merchant; no terminal id is part of the path.
     */
    @GET("v1/{merchantId}/terminals_with_out_ptid/rsa_key")
    Call<ArrayList<KeyRSAResponseDTO>> getRsaKey(@Header("Authorization") String auth,
                                                 @Path("merchantId") String merchantId);

    /**
     * The response is handled by MerchantCallback, which stores the returned slot and merchant
     * name and decides from its flags whether to fetch firmware and bines.
     */
    @POST("v1/{merchantId}/terminals_with_out_ptid/merchant")
    Call<MerchantResponseDTO> registerMerchant(@Header("Authorization") String credentials,
                                               @Path("merchantId") String merchantId,
                                               @Body MerchantRequestDTO merchantData);

    /**
     * deviceId fills the ptId path segment. The returned new key, KSN, check value and CRC32 are
     * what TerminalKeysCallback joins into the key injection command.
     */
    @POST("v1/{merchantId}/terminals/{ptId}/keys")
    Call<TerminalKeysResponseDTO> createTerminalKeys(@Header("Authorization") String auth,
                                                     @Path("merchantId") String merchantId,
                                                     @Path("ptId") String deviceId,
                                                     @Body TerminalKeysRequestDTO terminalKeysRequestData);

    /**
     * The leading slash makes Retrofit resolve this path from the host root rather than from the
     * base URL's path. It matches the relative form only while the base URL has no path, as with
     * the built-in hosts in ApiServiceFactory.
     */
    @POST("/v1/{merchantId}/terminals/{ptid}/charges")
    Call<ChargesResponseDTO> createCharge(@Header("Authorization") String credentials,
                                          @Path("merchantId") String merchantId,
                                          @Path("ptid") String ptId,
                                          @Body ChargesRequestDTO chargeRequest);

    /**
     * limit and offset are fixed in the path, so at most 100 charges starting at offset 0 are
     * requested.
     */
    @GET("v1/{merchantId}/terminals_with_out_ptid/charges?limit=100&offset=0")
    Call<ArrayList<TransactionResponseDTO>> getTransactions(@Header("Authorization") String credentials,
                                                            @Path("merchantId") String merchantId);

    /**
     * transactionId selects the charge to refund, and no terminal id is sent.
     */
    @POST("v1/{merchantId}/terminals_with_out_ptid/charges/{transactionId}/refund")
    Call<TransactionResponseDTO> refundCharge(@Header("Authorization") String credentials,
                                              @Path("merchantId") String merchantId,
                                              @Path("transactionId") String transactionId,
                                              @Body RefundRequestDTO refundRequest);

    /**
     * Only the status code matters here. TerminalRepository.reverseTransaction treats 204 as
     * success and resends on any other code.
     */
    @POST("v1/{merchantId}/terminals/{ptid}/reverses")
    Call<Void> reverseCharge(@Header("Authorization") String credentials,
                             @Path("merchantId") String merchantId,
                             @Path("ptid") String ptId,
                             @Body ReverseRequestDTO reverseRequest);

    /**
     * Void response type, so the caller can inspect only the HTTP status, not a body.
     */
    @POST("v1/{merchantId}/terminals_with_out_ptid/send_voucher")
    Call<Void> sendVoucher(@Header("Authorization") String credentials,
                           @Path("merchantId") String merchantId,
                           @Body SendVoucherRequestDTO sendVoucher);

    @POST("v1/{merchantId}/terminals_with_out_ptid/terminal_capacity")
    Call<Void> sendTerminalCapacity(@Header("Authorization") String credentials,
                                    @Path("merchantId") String merchantId,
                                    @Body TerminalCapacityRequestDTO capacityRequest);

    /**
     * Declares an octet-stream Content-Type on a GET that has no body. The image comes back as a
     * raw ResponseBody, which FirmwareDownloadCallback writes to a temporary file.
     */
    @Headers({"Content-Type:application/octet-stream"})
    @GET("v1/{merchantId}/terminals_with_out_ptid/firmware/D180")
    Call<ResponseBody> downloadFirmware(@Header("Authorization") String credentials,
                                        @Path("merchantId") String merchantId);

    /**
     * Same path as getBinesForced but without the query parameter; TerminalRepository.fetchBines
     * picks one of the two.
     */
    @GET("/v1/{merchantId}/terminals_with_out_ptid/bines")
    Call<ArrayList<TransactionBinesResponseDTO>> getBines(@Header("Authorization") String credentials,
                                                          @Path("merchantId") String merchantId);

    /**
     * Appends forceUpdate as a query parameter, for example ?forceUpdate=true. fetchBines calls
     * this variant only when its forceUpdate argument is true.
     */
    @GET("/v1/{merchantId}/terminals_with_out_ptid/bines")
    Call<ArrayList<TransactionBinesResponseDTO>> getBinesForced(@Header("Authorization") String credentials,
                                                                @Path("merchantId") String merchantId,
                                                                @Query("forceUpdate") boolean forceUpdate);

}

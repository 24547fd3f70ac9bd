/*
 * Drives the SDK's gateway operations against GatewayStub, a local HTTP server whose address
 * reaches the SDK through the terminal.gateway.url system property. setUp gives each test a fresh
 * stub and SDK. restartGateway swaps in a stub whose dispatch can replace the answer for chosen
 * paths, to produce error pages, dropped connections or slow replies. Tests call an SDK method,
 * wait on the matching LiveData, then check what the stub recorded: charges, capacities, vouchers
 * and request counts per path. settle runs before counts that the SDK may still be changing.
 */
package gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.SdkHost.await;
import static support.SdkHost.settle;

import com.google.gson.JsonObject;
import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionResponseDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import api.ApiServiceFactory;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import support.SdkHost;

/**
 * Jobs 6, 7, 9, 10, 11 and 12 without a PIN pad: the SDK (environment 2, no physical terminal)
 * talks to the gateway stand-in, and each result is read back from the SDK's LiveData.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    private static final String API_KEY = "sk_test_0123456789";
    private static final String MERCHANT_ID = "mtest0123456789";

    private GatewayStub gateway;
    private TerminalIntegrationOpenpay sdk;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub(API_KEY, MERCHANT_ID);
        System.setProperty("terminal.gateway.url", gateway.start());
        SdkHost.resetStatics();
        sdk = newSdk();
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
        System.clearProperty("terminal.gateway.url");
    }

    /** A new SDK instance, as a host app that starts again with no terminal. */
    private TerminalIntegrationOpenpay newSdk() {
        // Clearing instance makes getTerminalIntegration build a new SDK rather than return the
        // existing one.
        TerminalIntegrationOpenpay.instance = null;
        return TerminalIntegrationOpenpay.getTerminalIntegration(API_KEY, MERCHANT_ID, SdkHost.newActivity(),
                new SettingEnvironmentDTO(2, false));
    }

    /** Starts again on a gateway that gives, for a path, answer's response instead of its own. */
    private void restartGateway(BiFunction<String, MockResponse, MockResponse> answer) throws IOException {
        gateway.close();
        gateway = new GatewayStub(API_KEY, MERCHANT_ID) {
            @Override
            public synchronized MockResponse dispatch(RecordedRequest request) {
                // The stub's own dispatch always runs first, so it still records the request when
                // answer replaces the reply.
                return answer.apply(request.getPath(), super.dispatch(request));
            }
        };
        System.setProperty("terminal.gateway.url", gateway.start());
        SdkHost.resetStatics();
        sdk = newSdk();
    }

    private SendVoucherResponseDTO awaitMessage(int code, String startOfMessage) {
        // Matches the code and only the start of the message, so callers can give just a prefix of
        // the message.
        return await(sdk.getSdkMessage(), m -> m.getCode() == code && m.getMessage().startsWith(startOfMessage));
    }

    /** Job 6 up to the gateway's answer; returns the charge the gateway stored. */
    private GatewayStub.Charge charge(String amount) {
        // The count taken before the charge gives the index of the new entry even when earlier
        // charges exist.
        int before = gateway.charges.size();
        sdk.executeCharge(amount, "order-" + amount, 0);
        assertTrue(awaitMessage(200, "Rest was Success").isSuccess());
        // settle lets the SDK finish pending work before the stub's list is counted.
        settle();
        assertEquals(before + 1, gateway.charges.size());
        return gateway.charges.get(before);
    }

    @Test
    public void chargeWithoutTerminalIsStoredByGateway() {
        GatewayStub.Charge stored = charge("70.99");
        assertEquals(new BigDecimal("70.99"), stored.amount);
        assertEquals("411111XXXXXX1111", stored.card.number);
        assertEquals("05", stored.readMode);
    }

    @Test
    public void badAmountsAndDeclinedChargeAreRefused() {
        // Three decimals fail the format check and 12.34 fails a card check, so neither charge
        // reaches /charges.
        sdk.executeCharge("12.345", "order-1", 0);
        awaitMessage(700, "Monto invalido, solo se permiten 1 o 2 decimales");
        settle();
        sdk.executeCharge("12.34", "order-2", 0);
        awaitMessage(700, "El monto ingresado no pertenece a una tarjeta valida");
        settle();
        assertEquals(0, gateway.count("/charges"));

        // The decline rule applies only above 80, so 90.99 is sent once and refused, and nothing
        // is stored.
        gateway.decline = c -> c.amount.compareTo(new BigDecimal("80")) > 0;
        sdk.executeCharge("90.99", "order-3", 0);
        awaitMessage(GatewayStub.DECLINED, "The card was declined");
        assertEquals(1, gateway.count("/charges"));
        assertEquals(0, gateway.charges.size());
    }

    @Test
    public void chargeErrorPageWithoutErrorBodyIsReported() throws IOException {
        restartGateway((path, own) -> path.endsWith("/charges") ? new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>") : own);
        sdk.executeCharge("70.99", "order-1", 0);
        // A 502 with an HTML body is reported as code 0 with an empty message.
        assertEquals("", awaitMessage(0, "").getMessage());
    }

    @Test
    public void chargeLostOnTheWayIsReversedAtMostThreeTimes() throws IOException {
        // Charges drop the connection after the request and reverses always answer 503. The SDK
        // reports a timeout with code 500 and calls /reverses exactly three times.
        restartGateway((path, own) -> path.endsWith("/charges") ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                : path.endsWith("/reverses") ? new MockResponse().setResponseCode(503) : own);
        sdk.executeCharge("70.99", "order-1", 0);
        awaitMessage(500, "Service failed , TimeOut");
        settle();
        assertEquals(3, gateway.count("/reverses"));
    }

    @Test
    public void gatewayAddressFollowsTheEnvironment() {
        System.clearProperty("terminal.gateway.url");
        // With the property cleared, the host follows the environment number: 1 gives one host and
        // 40 the dev- host.
        assertEquals("api.payments.example", ApiServiceFactory.createService(1).getBines("", "").request().url().host());
        assertEquals("dev-api.payments.example", ApiServiceFactory.createService(40).getBines("", "").request().url().host());
    }

    @Test
    public void chargeThatNeedsSignatureGoesOutWithIt() {
        sdk.executeCharge("80.99", "order-sign", 0);
        // At 80.99 the charge waits for a signature: getTransactionSign turns true and nothing is
        // sent yet.
        await(sdk.getTransactionSign(), Boolean.TRUE::equals);
        settle();
        assertEquals(0, gateway.count("/charges"));

        sdk.callSign("");
        // An empty signature is refused with 700 and still sends nothing; the next call sends the
        // charge with the signature in it.
        awaitMessage(700, "La firma no puede estar vacia");
        assertEquals(0, gateway.count("/charges"));

        sdk.callSign("iVBORw0KGgoAAAANSUhEUg==");
        awaitMessage(200, "Rest was Success");
        assertEquals(1, gateway.charges.size());
        assertEquals("iVBORw0KGgoAAAANSUhEUg==", gateway.charges.get(0).signature);
        assertEquals(new BigDecimal("80.99"), gateway.charges.get(0).amount);
    }

    @Test
    public void chargeTransactionsPostsTheGatewayList() {
        GatewayStub.Charge stored = charge("70.99");
        sdk.chargeTransactions();
        List<TransactionResponseDTO> list = await(sdk.getTransactionsList(), l -> !l.isEmpty());
        assertEquals(1, list.size());
        assertEquals(stored.id, list.get(0).getId());
        assertEquals(new BigDecimal("70.99"), list.get(0).getAmount());
        assertEquals("411111XXXXXX1111", list.get(0).getCard().getCardNumber());
    }

    @Test
    public void cardNotPresentRefundComesBack() {
        GatewayStub.Charge stored = charge("70.99");
        sdk.chargeTransactions();
        TransactionResponseDTO transaction = await(sdk.getTransactionsList(), l -> !l.isEmpty()).get(0);
        sdk.applyTransactionRefund(transaction);
        // Any posted value is accepted, since this refund posts only once.
        TransactionResponseDTO refunded = await(sdk.getTransactionRefund(), t -> true);
        assertEquals(stored.id, refunded.getId());
        assertEquals("refunded", gateway.find(stored.id).status);

        // With the stored charges removed, the second refund finds no transaction and is reported
        // with code 404.
        gateway.charges.clear();
        sdk.applyTransactionRefund(transaction);
        awaitMessage(404, "No fue posible cancelar la transacción");
    }

    @Test
    public void bancomerRefundWithoutTerminalIsRefused() {
        // This processor value comes back as the charge's card-present gateway. A new SDK with no
        // terminal then refuses the refund locally with code 12, so /refund is never called and
        // the status stays completed.
        gateway.processor = "bancomer";
        GatewayStub.Charge stored = charge("70.99");
        sdk = newSdk();
        sdk.chargeTransactions();
        TransactionResponseDTO transaction = await(sdk.getTransactionsList(), l -> !l.isEmpty()).get(0);
        assertEquals("bancomer", transaction.getGatewayCardPresent());
        sdk.applyTransactionRefund(transaction);
        SendVoucherResponseDTO failed = await(sdk.getEglobalTransactionRefundFailed(), m -> m.getCode() == 12);
        assertEquals("La terminal debe estar conectada para cancelar la transacción", failed.getMessage());
        assertEquals(0, gateway.count("/refund"));
        assertEquals("completed", gateway.find(stored.id).status);
    }

    @Test
    public void capacityAnsweredAfterTheNextChargeLeavesThatChargeUnsent() throws IOException {
        // Delaying the capacity reply by one second lets the second charge start first. The
        // capacity still names the first charge, and isTcDataSent stays false.
        restartGateway((path, own) -> path.endsWith("/terminal_capacity") ? own.setHeadersDelay(1, TimeUnit.SECONDS) : own);
        GatewayStub.Charge first = charge("70.99");
        charge("70.99");
        assertEquals(first.id, gateway.capacities.get(0).get("transactionId").getAsString());
        assertFalse(sdk.transactionDao.isTcDataSent());
    }

    @Test
    public void sendVoucherSendsCapacityAndVoucher() {
        GatewayStub.Charge stored = charge("70.99");
        sdk.callSendVoucherByEmail("cliente@example.com");
        awaitMessage(700, "El voucher fue enviado con exito");
        // Capacity is awaited on its own because the voucher message may be posted before the stub
        // records the capacity.
        await("capacity", () -> gateway.capacities.size() == 1);
        assertEquals(stored.id, gateway.capacities.get(0).get("transactionId").getAsString());
        assertEquals(4, stored.tc.length());
        JsonObject voucher = gateway.vouchers.get(0);
        assertEquals(stored.id, voucher.get("transaction_id").getAsString());
        assertEquals("cliente@example.com", voucher.get("email").getAsString());
    }

    @Test
    public void cancelVoucherSendsOnlyCapacityAndMarksItSent() {
        GatewayStub.Charge stored = charge("70.99");
        // Cancelling sends only the capacity, with no voucher, and then marks the data as sent in
        // the DAO.
        sdk.cancelSendVoucher();
        await("capacity", () -> gateway.capacities.size() == 1);
        settle();
        assertTrue(sdk.transactionDao.isTcDataSent());
        assertEquals(stored.id, gateway.capacities.get(0).get("transactionId").getAsString());
        assertEquals(0, gateway.count("/send_voucher"));
    }
}

package kr.co.allalin.qcheckv.Util

object API {
    const val BASEURL = "https://api.vendor.example/"
    /**
     * BASEURL ends with a slash, so each path below is appended without a leading one.
     */
    const val GETIDINFO = BASEURL + "api/member/"    // ID별 정보
    const val REQUESTNEWCART = BASEURL + "api/cart"  // 장바구니 화면 주문추가 버튼을 통한 장바구니 생성 API
    const val CARTLIST = BASEURL + "api/cart/"
    const val ORDER = BASEURL + "api/order"  //주문
    const val AUTH = "YOUR_API_AUTH"
    const val ORDER_CANCEL = BASEURL + "api/ordercancel"
    /**
     * Absolute address not built from BASEURL, so changing BASEURL does not move it.
     */
    const val UPDATE_URL = "https://api.vendor.example/static/down/app.html"
    const val ORDER_PIC = BASEURL + "api/order/picture" //주문확정후 이미지
    const val PROMOTION_IMEI_VALIDATION = BASEURL + "api/special/imei/"
    /**
     * Also a separate absolute address that BASEURL does not affect.
     */
    const val VERSION_URL = "https://files.vendor.example/vn/app-android-version.txt"
    const val LOGIN = BASEURL + "api/qbuyer/manager"

    const val ORDERED_LIST = BASEURL + "api/atm/hardwareinspection/order/"     //주문 완료된 리스트
    const val TEST_DONE_LIST = BASEURL + "api/atm/hardwareinspection/confirm/"    //검수 완료된 리스트
    const val UPDATE_EXTERIOR_RESULT = BASEURL + "api/atm/hardwareinspection/update"        // 외관 검수 결과 업데이트
    const val UPDATE_RETAKE_PICTURE = BASEURL + "api/atm/hardwareinspection/fileonly/update" //  이미지 재촬영 업데이트
}
